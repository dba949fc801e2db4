package com.android.billingclient.api;

// Stand-in for Play Billing (com.android.billingclient:billing 4.x): BillingResult.

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
