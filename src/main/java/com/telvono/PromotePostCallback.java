/*
 * Handles the server's reply to a promotion post. Failures and non-2xx replies show a network
 * error. A reply that SalePromotion accepts either spends the saved coupon, storing the cleared
 * flag, or acknowledges the paid purchase through the billing manager. Both paths end in
 * onConsumeResult.
 */
package com.telvono;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

class PromotePostCallback implements Callback {
    final PromotePagerActivity activity;

    PromotePostCallback(PromotePagerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        activity.showErrorMessage("There is a problem with the network.");
    }

    private void onPromoteResult(Boolean result)
    {
        activity.onConsumeResult(result);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // isSuccessful is true only for HTTP codes 200 through 299.
        if (!response.isSuccessful()) {
            activity.showErrorMessage("There is a problem with the network.");
        }
        else {
            if (SalePromotion.isSuccessfulResponse(response)) {
                // A saved coupon takes precedence, so the paid purchase is left unacknowledged in
                // that case.
                if (PromotePagerActivity.couponAvailable) {
                    PromotePagerActivity.couponAvailable = false;
                    SharedPreferences prefs = activity.getSharedPreferences(
                            "YSTM_prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("promote_coupon", PromotePagerActivity.couponAvailable);
                    // commit writes synchronously, so the cleared flag is stored before success is
                    // reported.
                    editor.commit();

                    activity.onConsumeResult(true);
                }
                else // paid promotion
                    activity.billingManager.acknowledgePurchase(activity.purchase, result -> onPromoteResult((Boolean) result));
            }
            else {
                activity.showErrorMessage("The server could not be updated...");
            }
        }
    }
}
