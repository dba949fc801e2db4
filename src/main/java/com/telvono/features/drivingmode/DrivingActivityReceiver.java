package com.telvono.features.drivingmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

import java.util.List;

import events.ActivityEvent;

import sa.c_2;

import z5.e_2;
import z5.g_2;
import z5.h_2;

public class DrivingActivityReceiver extends BroadcastReceiver {
    protected void handleActivityIntent(Intent intent) {
        // Transition results are checked first, so an intent carrying both kinds of result posts
        // only transition events.
        if (g_2.n(intent)) {
            g_2 result = g_2.c(intent);
            // A null result posts nothing.
            if (result != null) {
                for (e_2 event : (List<e_2>) result.m()) {
                    c_2.c().m(new ActivityEvent(event.c(), event.n()));
                    new StringBuilder().append("ActivityTransitionResult:").append(event);
                }
            }

        } else if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            h_2 mostProbableActivity = result.getMostProbableActivity();
            EventPost: {
                // Recognition results post just the most probable activity, with -1 as the second
                // argument where transition events pass their own value.
                c_2.c().m(new ActivityEvent(mostProbableActivity.m(), -1));
            }
            new StringBuilder().append("ActivityRecognitionResult:").append(mostProbableActivity);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        handleActivityIntent(intent);
    }
}
