package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Google Play services' ActivityRecognition entry point (a host program that is not
 * rebuilt here): hands out the stand-in ActivityRecognitionClient.
 */
public class ActivityRecognition {
    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
