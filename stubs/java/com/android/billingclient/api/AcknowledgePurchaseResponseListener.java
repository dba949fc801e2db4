package com.android.billingclient.api;

// Stand-in for Play Billing (com.android.billingclient:billing 4.x): AcknowledgePurchaseResponseListener.

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
