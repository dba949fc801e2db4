/*
 * Passes activity broadcasts to a single tracker shared across receiver instances. The tracker is
 * created lazily from the first broadcast's context. Each transition event is forwarded in order
 * to onActivityTransition. A recognition result only passes its most probable activity to
 * logActivity. A broadcast with neither kind of result is ignored.
 */
package com.telvono.features.cymemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

public class CymeMexActivityReceiver extends BroadcastReceiver {

    // Static: the host makes a new receiver for every broadcast, and a trip runs from one
    // transition broadcast to the next.
    static ActivityLocationTracker tracker;

    protected void handleIntent(Context context, Intent intent) {
        // The first broadcast's context builds the tracker, which fetches the last location and
        // blacklists it.
        if (tracker == null) {
            tracker = new ActivityLocationTracker(context);
        }
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if (result != null) {
                List<ActivityTransitionEvent> events = result.getTransitionEvents();
                for (ActivityTransitionEvent event : events) {
                    tracker.onActivityTransition(context, event);
                }
            }
        } else if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity activity = result.getMostProbableActivity();
            tracker.logActivity(context, activity);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(context, intent);
    }
}
