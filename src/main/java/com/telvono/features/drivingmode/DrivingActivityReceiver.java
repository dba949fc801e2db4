/*
 * Turns activity-recognition broadcasts into ActivityEvent posts on the default EventBus.
 * onReceive hands each intent to handleActivityIntent. That method checks for a transition result
 * first and posts one event per transition, with its activity and transition types. Only when no
 * transition result is present does it look for a recognition result and post its single most
 * probable activity.
 */
package com.telvono.features.drivingmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

import app.events.ActivityEvent;

import org.greenrobot.eventbus.EventBus;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

public class DrivingActivityReceiver extends BroadcastReceiver {
    protected void handleActivityIntent(Intent intent) {
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if (result != null) {
                for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                    EventBus.getDefault().post(new ActivityEvent(event.getActivityType(), event.getTransitionType()));
                    new StringBuilder().append("ActivityTransitionResult:").append(event);
                }
            }

        } else if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            // A recognition result has no transition, so -1 fills the transition slot of the
            // event.
            EventBus.getDefault().post(new ActivityEvent(mostProbableActivity.getType(), -1));
            new StringBuilder().append("ActivityRecognitionResult:").append(mostProbableActivity);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        handleActivityIntent(intent);
    }
}
