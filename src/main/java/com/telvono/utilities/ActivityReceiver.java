package com.telvono.utilities;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.telvono.e4;

public class ActivityReceiver extends IntentService {

    public ActivityReceiver() {
        // IntentService names its worker thread with this string and handles intents there one at
        // a time.
        super("ActivityRecognizedService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the first matching check runs, so an intent accepted by both is handled solely in
        // this branch.
        if (com.google.android.gms.location.g_2.v(intent)){
            com.google.android.gms.location.g_2 result = com.google.android.gms.location.g_2.t(intent);
            if (result != null && result.u() != null){
                // One event is posted per entry, in list order; an empty or null list posts and
                // logs nothing.
                for (com.google.android.gms.location.e_2 event : result.u()) {
                    org.greenrobot.eventbus.c_2.c().m(new com.telvono.x4.g_2(event.t(),event.v()));
                    e4.a("YSTM","ActivityTransitionResult:" + event.toString());
                }
            }
        }else if (ActivityRecognitionResult.v(intent)) {
            com.google.android.gms.location.h activerecogntizion = ActivityRecognitionResult.t(intent).u();
            // No transition type is known for a plain recognition result
            org.greenrobot.eventbus.c_2.c().m(new com.telvono.x4.g_2(activerecogntizion.u(), -1));
            e4.a("YSTM","ActivityRecognitionResult:" + activerecogntizion.toString());
        }
    }
}
