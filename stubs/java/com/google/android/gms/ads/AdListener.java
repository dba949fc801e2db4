package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads (AdMob): AdListener, the callbacks an AdView reports to.

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
