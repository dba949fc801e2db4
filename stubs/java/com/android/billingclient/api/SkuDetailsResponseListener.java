package com.android.billingclient.api;

// Stand-in for Play Billing (com.android.billingclient:billing 4.x): SkuDetailsResponseListener.

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
