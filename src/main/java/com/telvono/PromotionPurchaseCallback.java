package com.telvono;

import android.graphics.Color;
import android.widget.RelativeLayout;

import com.android.billingclient.api.Purchase;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import app.ui.SlidingButton;

class PromotionPurchaseCallback implements Callback {
	final Purchase purchase;
	final MapV2 mapV2;

	PromotionPurchaseCallback(MapV2 mapV2, Purchase purchase) {
		this.mapV2 = mapV2;
		this.purchase = purchase;
	}

	private void showPromotionApplied() {
		mapV2.reloadSales();
		new SlidingButton(
			(RelativeLayout)mapV2.findViewById(R.id.mainlayout),
			"Promotion is now applied!", Color.GREEN, 300, 6000);
	}

	private void onPurchaseConsumed(Boolean success) {
		// In any case, refresh the result
		// The notice touches views, so it is posted to the UI thread whatever thread the
		// acknowledge result arrives on.
		mapV2.runOnUiThread(this::showPromotionApplied);
	}

	@Override
	public void onFailure(Call call, IOException e) {
		// Errors are ignored
	}

	@Override
	public void onResponse(Call call, Response response) {
		// Only a successful response leads to acknowledging the purchase. Any other response, or a
		// failure, leaves it unacknowledged.
		if (SalePromotion.isSuccessfulResponse(response)) {

			// Promotion accepted; acknowledge the purchase
			mapV2.subscriptionManager.acknowledgePurchase(purchase, result -> onPurchaseConsumed((Boolean) result));
		}
	}
}
