package com.android.billingclient.api;

// Stand-in for Play Billing (com.android.billingclient:billing 4.x): PurchasesUpdatedListener.

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
