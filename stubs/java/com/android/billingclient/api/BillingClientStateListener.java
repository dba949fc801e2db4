package com.android.billingclient.api;

// Stand-in for Play Billing (com.android.billingclient:billing 4.x): BillingClientStateListener.

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
