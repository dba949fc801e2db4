package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads (AdMob): AdRequest and its Builder. The request carries nothing:
// the stand-in AdView answers every request with its placeholder ad.

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
