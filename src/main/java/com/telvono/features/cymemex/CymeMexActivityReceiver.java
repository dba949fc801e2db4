package com.telvono.features.cymemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

import java.util.List;

import z5.e_2;
import z5.g_2;
import z5.h_2;

public class CymeMexActivityReceiver extends BroadcastReceiver {

    ActivityLocationTracker tracker;

    protected void handleIntent(Context context, Intent intent) {
        // The tracker is built on the first intent and reused for later intents handled by this
        // receiver instance.
        if (tracker == null) {
            tracker = new ActivityLocationTracker(context);
        }
        // This branch is checked first, so an intent matching both kinds is handled only as a
        // transition batch. A null result is ignored.
        if (g_2.n(intent)) {
            g_2 result = g_2.c(intent);
            if (result != null) {
                List<e_2> events = result.m();
                for (e_2 event : events) {
                    tracker.onActivityTransition(context, event);
                }
            }
        } else if (ActivityRecognitionResult.n(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.c(intent);
            h_2 activity = result.m();
            tracker.logActivity(context, activity);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }
}
