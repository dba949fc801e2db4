package com.android.billingclient.api;

// Stand-in for Play Billing (com.android.billingclient:billing 4.x): ConsumeResponseListener.

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
