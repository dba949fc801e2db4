package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' availability check (a host program that is not rebuilt here).
 * It reports Play services as available unless a test sets another status code.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static int status = 0;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** For tests: the status code that isGooglePlayServicesAvailable reports (0 = available). */
    public static void setStatus(int code) {
        status = code;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services is not available (code " + errorCode + ").")
                .create();
    }
}
