/*
 * Rebroadcasts Play services activity intents, handled on the service's worker thread, as
 * ActivityEvent posts on the default EventBus, logging each under the "YSTM" tag. A transition
 * result posts one event per transition; failing that, a recognition result posts only its most
 * probable activity.
 */
package com.telvono.utilities;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;

import app.events.ActivityEvent;

public class ActivityReceiver extends IntentService {

    public ActivityReceiver() {
        // This name is given to the service's worker thread.
        super("ActivityRecognizedService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Checked first, so an intent carrying both kinds of result is treated as a transition
        // intent only.
        if (com.google.android.gms.location.ActivityTransitionResult.hasResult(intent)){
            com.google.android.gms.location.ActivityTransitionResult result = com.google.android.gms.location.ActivityTransitionResult.extractResult(intent);
            // With a null result or list nothing is posted, and an empty list posts nothing
            // either.
            if (result != null && result.getTransitionEvents() != null){
                for (com.google.android.gms.location.ActivityTransitionEvent event : result.getTransitionEvents()) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ActivityEvent(event.getActivityType(),event.getTransitionType()));
                    Log.d("YSTM","ActivityTransitionResult:" + event.toString());
                }
            }
        }else if (ActivityRecognitionResult.hasResult(intent)) {
            com.google.android.gms.location.DetectedActivity mostProbableActivity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
            // No transition type is known for a plain recognition result
            org.greenrobot.eventbus.EventBus.getDefault().post(new ActivityEvent(mostProbableActivity.getType(), -1));
            Log.d("YSTM","ActivityRecognitionResult:" + mostProbableActivity.toString());
        }
    }
}
