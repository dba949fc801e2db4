package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads (AdMob): LoadAdError, the reason an ad failed to load. The
// stand-in AdView never fails, so only a test creates one.

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
