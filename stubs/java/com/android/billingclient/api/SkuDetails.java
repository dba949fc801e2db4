package com.android.billingclient.api;

// Stand-in for Play Billing (com.android.billingclient:billing 4.x): SkuDetails of one product.

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    String getSku() {
        return sku;
    }
}
