package com.android.billingclient.api;

// Stand-in for Play Billing (com.android.billingclient:billing 4.x): Purchase.
// Only BillingClient.registerTestPurchase (a test hook) creates one.

import java.util.ArrayList;

public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    final String skuType;
    private final String sku;
    private final int purchaseState;
    private final String purchaseToken;
    private final long purchaseTime;
    private final boolean acknowledged;

    Purchase(String skuType, String sku, int purchaseState, String purchaseToken, long purchaseTime,
            boolean acknowledged) {
        this.skuType = skuType;
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.acknowledged = acknowledged;
    }

    Purchase withAcknowledged() {
        return new Purchase(skuType, sku, purchaseState, purchaseToken, purchaseTime, true);
    }

    /**
     * Always a one-element list holding the stored SKU. Play Billing parses the SKUs from the
     * purchase's original JSON, which this stub does not keep.
     */
    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** Milliseconds since the epoch. */
    public long getPurchaseTime() {
        return purchaseTime;
    }
}
