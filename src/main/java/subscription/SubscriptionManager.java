/*
 * Drives the Play Billing client to buy, acknowledge, consume and query purchases, and turns the
 * results into access flags held in static fields, so the static access checks can be called
 * without an instance. Access comes from booleans and second-based timestamps in the "YSTM_prefs"
 * shared preferences, and each timestamp grants access for 365 days after it. The constructor
 * loads that state through refreshAccess. startConnection must run before any method that uses
 * billingClient; when setup finishes it queries subscriptions and syncs with the server through
 * ServerSync. Purchase updates flow from onPurchasesUpdated through handlePurchase to the state
 * and purchase listeners.
 */
package subscription;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.analytics.AnalyticsTracker;
import app.analytics.ResultCallback;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

public class SubscriptionManager implements PurchasesUpdatedListener {

    Context context;
    private boolean connected = false;
    /**
     * Raw lists cast on notification. Duplicates are allowed, so a listener added twice is
     * notified twice, and remove drops only its first occurrence.
     */
    ArrayList stateListeners = new ArrayList();
    ArrayList purchaseListeners = new ArrayList();

    /**
     * Matches the billing library's OK response code, 0.
     */
    public static final int RESPONSE_OK = 0;
    private BillingClient billingClient;
    /**
     * These flags are static, so every instance shares them and the latest refresh by any instance
     * wins.
     */
    private static boolean serverSubscription; // subscription time confirmed by the server within the last year
    private static boolean localSubscription; // subscription seen over the last 1 year - considered active
    /**
     * Set from SKU ownership in processSubscriptions and handlePurchase, and persisted as booleans
     * so refreshAccess can reload them.
     */
    private static boolean has199Subscription, has499Subscription;
    private static boolean pendingSubscription;
    private static boolean oneWeekSubscription;
    private ServerSync serverSync;

    public SubscriptionManager(Context context) {
        this.context = context;
        // Reads preferences immediately, so the context must already be usable here.
        refreshAccess();
    }

    private void saveLocalSubscriptionTime(long time) {
        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("localSubscriptionTime", time);
        // commit keeps the write synchronous; recordLocalSubscription writes the same key.
        editor.commit();
    }

    /**
     * Grants access for the given number of hours from this point in time.
     */
    public static void grantTrialHours(Context context, double hours) {
        // A year is subtracted because updateSubscriptionStatus adds 365 days back. Example: hours
        // = 2 stores now - 31536000 + 7200, which then reads as active for the next 7200 seconds.
        long end = (System.currentTimeMillis() / 1000) - (TimeUnit.DAYS.toSeconds(1) * 365) + (long) (3600.0 * hours);
        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("oneWeekSubscription", end);
        editor.apply();
        // Takes effect at once; later refreshes recompute the flag from the stored value.
        oneWeekSubscription = true;
    }

    private boolean updateSubscriptionStatus(Context context) {
        long now = System.currentTimeMillis() / 1000;
        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", 0);
        long serverTime = prefs.getLong("serverSubscriptionTime", 0);

        // Each timestamp counts as active for 365 days, and a missing key (0) is never active at
        // current clock values.
        serverSubscription = serverTime + TimeUnit.DAYS.toSeconds(365) > now;
        if (serverSubscription) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Only set to true here, never cleared by this method.
            prefsEditor.putBoolean("hasSubscription", true);
            prefsEditor.apply();
        }

        long localTime = prefs.getLong("localSubscriptionTime", 0);
        localSubscription = localTime + TimeUnit.DAYS.toSeconds(365) > now;

        long oneWeekTime = prefs.getLong("oneWeekSubscription", 0);
        oneWeekSubscription = oneWeekTime + TimeUnit.DAYS.toSeconds(365) > now;

        return serverSubscription || localSubscription || oneWeekSubscription;
    }

    /**
     * Records the current time as the local subscription time.
     */
    public static void recordLocalSubscription(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("localSubscriptionTime", System.currentTimeMillis() / 1000);
        editor.commit();
    }

    /**
     * Process a purchase update and inform the listeners.
     */
    private void handlePurchase(Purchase purchase) {
        // Only the first SKU of the purchase is examined.
        String SKU = (String) purchase.getSkus().get(0);
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == 2) { // pending
            if (SKU.equals("menu_access_subscription4.99")) {
                pendingSubscription = true;
            }
        } else {
            if (purchaseState == 1) { // purchased
                if (SKU.equals("menu_access_subscription4.99")) {
                    // Uses the current time rather than the purchase time; processSubscriptions
                    // later overwrites it with the purchase time.
                    saveLocalSubscriptionTime(System.currentTimeMillis() / 1000);
                    has499Subscription = true;
                    context.getSharedPreferences("YSTM_prefs", 0).edit().putBoolean("has499Subscription", true).apply();
                    pendingSubscription = false;
                    // Forcing the sync pushes the fresh local time, which is now newer than the
                    // server copy.
                    syncSubscription(true);

                    // Play requires new purchases to be acknowledged; only unacknowledged ones are
                    // sent.
                    if (!purchase.isAcknowledged()) {
                        com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams =
                                com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, SubscriptionManager::onAcknowledgeResult);
                    }
                }
            }
        }

        // State listeners run first, so purchase listeners see the already updated flags.
        notifyStateListeners();
        notifyPurchaseListeners(SKU, purchaseState, purchase);
    }

    public static boolean has199Access() {
        // hasAnyAccess includes has199Subscription, so this is true exactly when
        // has199Subscription is; has499Access behaves the same way.
        return has199Subscription && hasAnyAccess();
    }

    public static boolean has499Access() {
        return has499Subscription && hasAnyAccess();
    }

    public static boolean hasOneWeekAccess() {
        return oneWeekSubscription;
    }

    public static boolean isPendingSubscription() {
        return pendingSubscription;
    }

    public static boolean hasAnyAccess() {
        return has199Subscription || has499Subscription || localSubscription || serverSubscription || oneWeekSubscription;
    }

    private static void onConsumeResult(ResultCallback resultCallback, BillingResult billingResult, String purchaseToken) {
        // Reports true only for the OK response code.
        resultCallback.onResult(billingResult.getResponseCode() == RESPONSE_OK);
    }

    private static void onAcknowledgeResult(BillingResult billingResult) {
        // the acknowledgement result is not used
    }

    private void launchPurchaseFlow(Activity activity, BillingResult billingResult, List skuDetailsList) {
        // Takes the first details entry; queryProductDetails asks for one SKU only.
        SkuDetails skuDetails = (SkuDetails) skuDetailsList.get(0);
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(activity, flowParams);
    }

    private void processSubscriptions(BillingResult billingResult, List purchases) {
        // Both flags are rebuilt from scratch, so a subscription missing from the result clears
        // its flag.
        boolean has499 = false;
        boolean has199 = false;
        for (Purchase purchase : (List<Purchase>) purchases) {
            int state = purchase.getPurchaseState();
            if (state == 1) { // purchased
                if (purchase.getSkus().contains("menu_access_subscription4.99")) {
                    // Each owned subscription overwrites the local time with its purchase time in
                    // seconds, so the last one in the list wins.
                    saveLocalSubscriptionTime(purchase.getPurchaseTime() / 1000);
                    has499 = true;
                }
                // contains compares whole strings, so this SKU and the 4.99 one never match each
                // other.
                if (purchase.getSkus().contains("menu_access_subscription")) {
                    saveLocalSubscriptionTime(purchase.getPurchaseTime() / 1000);
                    has199 = true;
                }
            }
        }

        has499Subscription = has499;
        has199Subscription = has199;
        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("has199Subscription", has199Subscription);
        prefsEditor.putBoolean("has499Subscription", has499Subscription);
        prefsEditor.apply();

        // The bitwise | on booleans gives the same result as ||.
        AnalyticsTracker.getInstance(context).setSubscriber(has499Subscription | has199Subscription);

        notifyStateListeners();
    }

    private static void findPurchase(String sku, ResultCallback resultCallback, BillingResult billingResult, List purchases) {
        Purchase result = null;
        for (Purchase purchase : (List<Purchase>) purchases) {
            // The last matching purchased entry wins; the callback receives null when there is
            // none.
            if (purchase.getSkus().contains(sku) && purchase.getPurchaseState() == 1)
                result = purchase;
        }

        resultCallback.onResult(result);
    }

    private void queryProductDetails(Activity activity, String sku, String type) {
        List values = new ArrayList();
        values.add(sku);
        com.android.billingclient.api.SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        // The type is "subs" for the subscription and "inapp" for the promotion; the purchase flow
        // starts in the async callback.
        builder.setSkusList(values).setType(type);
        billingClient.querySkuDetailsAsync(
                builder.build(),
                (billingResult, skuDetailsList) -> launchPurchaseFlow(activity, billingResult, skuDetailsList));
    }

    public void addStateListener(SubscriptionStateListener listener) {
        stateListeners.add(listener);
    }

    public void addPurchaseListener(PurchaseListener listener) {
        purchaseListeners.add(listener);
    }

    public void removePurchaseListener(PurchaseListener listener) {
        purchaseListeners.remove(listener);
    }

    /**
     * Syncs the subscription time with the server and, for a signed in user,
     * re-evaluates the subscription status.
     */
    public void syncSubscription(boolean newSubscription) {
        // Created lazily. refreshSubscription makes blocking network calls, so this method blocks
        // its caller.
        if (serverSync == null)
            serverSync = new ServerSync();
        serverSync.refreshSubscription(context, newSubscription);

        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", 0);
        String serverToken = prefs.getString("google_plus_id", null);
        // The status is recomputed only for a signed-in user; otherwise the static flags keep
        // their previous values.
        if (serverToken != null) {
            updateSubscriptionStatus(context);
        }
    }

    public void startConnection(Context context) {
        // A new client is built on every call; enablePendingPurchases lets purchases arrive in the
        // pending state that handlePurchase checks.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    connected = true;
                    querySubscriptions();
                }
                // Runs whether or not setup succeeded, so the server sync does not depend on
                // billing being available.
                syncSubscription(false);
            }

            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }
        });
    }

    public void checkPromoSale(ResultCallback listener) {
        // The callback receives the owned promotion Purchase or null.
        checkPromotion("promote_sale", listener);
    }

    public void launchPromotion(Activity activity) {
        queryProductDetails(activity, "promote_sale", "inapp");
    }

    public void purchaseSubscription(Activity activity) {
        if (connected) {
            queryProductDetails(activity, "menu_access_subscription4.99", "subs");
        } else {
            // When disconnected, this call only reconnects and does not launch the purchase flow,
            // so the purchase must be requested again.
            startConnection(activity);
        }
    }

    /**
     * Query active subscriptions and update the stored subscription state.
     */
    public void querySubscriptions() {
        billingClient.queryPurchasesAsync("subs",
                (billingResult, purchases) -> processSubscriptions(billingResult, purchases));
    }

    private void checkPromotion(String sku, ResultCallback resultCallback) {
        billingClient.queryPurchasesAsync(
                "inapp",
                (billingResult, purchases) -> findPurchase(sku, resultCallback, billingResult, purchases));
    }

    public void notifyPurchaseListeners(String SKU, int purchaseState, Purchase purchase) {
        // The size is re-read on each pass, so a listener added during notification is also
        // called.
        for (int i = 0; i < this.purchaseListeners.size(); i++) {
            ((PurchaseListener) this.purchaseListeners.get(i))
                    .onPurchase(SKU, purchaseState, purchase);
        }
    }

    public void notifyStateListeners() {
        for (int i = 0; i < this.stateListeners.size(); i++) {
            ((SubscriptionStateListener) this.stateListeners.get(i))
                    .onSubscriptionStateChanged(SubscriptionManager.hasAnyAccess());
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        // A null list means there are no purchases to process.
        if (list != null) {
            for (Purchase purchase : (List<Purchase>) list) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Eligible only for consumable one-time purchases.
     */
    public void acknowledgePurchase(Purchase purchase, ResultCallback onConsumeListener) {
        // Consuming also acknowledges the purchase, and it makes a one-time product purchasable
        // again.
        com.android.billingclient.api.ConsumeParams consumeParams = com.android.billingclient.api.ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        ConsumeResponseListener listener =
                (billingResult, purchaseToken) ->
                        onConsumeResult(onConsumeListener, billingResult, purchaseToken);
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Refresh local subscription info with loaded values for local subscription TIME & status.
     * Returns 2 if the access changed, else 0.
     */
    public int refreshAccess() {
        // Read before the reload, so it reflects the static flags from the last refresh; on first
        // construction these are all false.
        boolean hadAccess = hasAnyAccess();
        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", 0);
        has199Subscription = prefs.getBoolean("has199Subscription", false);
        has499Subscription = prefs.getBoolean("has499Subscription", false);
        updateSubscriptionStatus(context);
        if (hadAccess != hasAnyAccess())
            return 2;
        else
            return 0;
    }
}
