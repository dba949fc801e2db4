package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Play services' activity recognition client (the detection runs in the Play
 * services host, which is not here). It keeps the PendingIntents the app registers for transition
 * updates in {@link #TRANSITION_UPDATES}, in registration order, until the app removes them; a test
 * plays the host by sending one of them with an ActivityTransitionResult (or ActivityRecognitionResult)
 * in the fill-in intent. Like the host it refuses without the ACTIVITY_RECOGNITION permission.
 */
public class ActivityRecognitionClient {
    /** PendingIntents registered through requestActivityTransitionUpdates and not removed. */
    public static final List<PendingIntent> TRANSITION_UPDATES = new CopyOnWriteArrayList<>();

    private final Context context;

    ActivityRecognitionClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException("Activity recognition permission is missing"));
        }
        if (!TRANSITION_UPDATES.contains(pendingIntent)) {
            TRANSITION_UPDATES.add(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        TRANSITION_UPDATES.remove(pendingIntent);
        return Tasks.forResult(null);
    }
}
