package com.android.billingclient.api;

// Stand-in for Play Billing (com.android.billingclient:billing 4.x): PurchasesResponseListener.

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
