/*
 * Callback contract for reporting a purchase's SKU, state and billing record.
 */
package subscription;

import com.android.billingclient.api.Purchase;

public interface PurchaseListener {

    void onPurchase(String SKU, int purchaseState, Purchase purchase);
}
