package com.android.billingclient.api;

// Stand-in for Play Billing (com.android.billingclient:billing 4.x): BillingClient.
// It answers unpaid: the connection succeeds, nothing is owned, and a launched purchase flow
// ends as USER_CANCELED. Only a test's own call to registerTestPurchase makes a purchase exist;
// a flow for that SKU then delivers it and queryPurchasesAsync reports it. As in the real
// library, every listener is called on the main thread (posted to the main Looper).

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    // purchases a test registered, by purchase token; nothing else fills this store
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static int tokenCount = 0;

    private final PurchasesUpdatedListener listener;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the user owns sku ("subs" or "inapp" skuType) in the given Purchase.PurchaseState. */
    public static synchronized Purchase registerTestPurchase(String skuType, String sku, int purchaseState) {
        Purchase purchase = new Purchase(skuType, sku, purchaseState, "test-token-" + (++tokenCount),
                System.currentTimeMillis(), false);
        owned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    /** Test hook: forgets every registered purchase. */
    public static synchronized void clearTestPurchases() {
        owned.clear();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(OK)));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        int code;
        synchronized (BillingClient.class) {
            Purchase p = owned.get(params.purchaseToken);
            if (p != null)
                owned.put(p.getPurchaseToken(), p.withAcknowledged());
            code = p != null ? OK : ITEM_NOT_OWNED;
        }
        post(() -> l.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        int code;
        synchronized (BillingClient.class) {
            code = owned.remove(params.purchaseToken) != null ? OK : ITEM_NOT_OWNED;
        }
        post(() -> l.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> bought = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase p : owned.values()) {
                if (p.getSkus().contains(params.skuDetails.getSku()))
                    bought.add(p);
            }
        }
        if (bought.isEmpty())
            post(() -> listener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null));
        else
            post(() -> listener.onPurchasesUpdated(new BillingResult(OK), bought));
        return new BillingResult(OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList)
            details.add(new SkuDetails(sku));
        post(() -> l.onSkuDetailsResponse(new BillingResult(OK), details));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) {
        List<Purchase> result = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase p : owned.values()) {
                if (p.skuType.equals(skuType))
                    result.add(p);
            }
        }
        post(() -> l.onQueryPurchasesResponse(new BillingResult(OK), result));
    }
}
