package com.google.android.gms.location;

import android.content.Context;

/** Stand-in for Google Play services' LocationServices (a host program that is not rebuilt here). */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
