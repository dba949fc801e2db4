/*
 * Registers for activity-recognition transitions into and out of IN_VEHICLE and STILL, which
 * arrive later as broadcasts to DrivingActivityReceiver through one PendingIntent. Separately, it
 * polls a driving flag on a background thread. The constructor builds that PendingIntent before
 * registerActivityUpdates needs it. The flag changes only through setDrivingActive, and while it
 * is true each poll posts a DrivingEvent on the default EventBus. Polling runs between
 * startPolling and stopPolling.
 */
package driving.monitor;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.telvono.features.drivingmode.DrivingActivityReceiver;
import com.telvono.utilities.GlobalAppClass;

import app.events.DrivingEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DrivingModeDetector {

    private final String tag = DrivingModeDetector.class.getSimpleName();
    /**
     * There is one worker thread, and fixed-delay scheduling means poll runs never overlap. The
     * thread ends after 10 idle seconds, so a detector dropped after stopPolling leaves none behind.
     */
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture pollFuture;
    /**
     * Volatile because callers of setDrivingActive write it while the worker thread reads it in
     * StatusPoller.
     */
    private volatile boolean drivingActive = false;
    private PendingIntent activityIntent;

    public DrivingModeDetector(Activity activity) {
        scheduler.setKeepAliveTime(10, TimeUnit.SECONDS);
        // The keep-alive alone covers only threads beyond the core size of 1, so this call is what
        // lets the single worker time out.
        scheduler.allowCoreThreadTimeOut(true);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 a PendingIntent must state its mutability; mutable lets Play
            // services add the transition result to the intent.
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        Intent intent = new Intent(activity.getApplicationContext(), DrivingActivityReceiver.class);
        intent.setAction("DRIVING_ACTIVITY");
        // Request code 0 with the same component and action yields the same PendingIntent for
        // every detector.
        activityIntent = PendingIntent.getBroadcast(GlobalAppClass.getAppContext(), 0, intent, flags);

        registerActivityUpdates();
    }


    public boolean isDrivingActive() {
        return drivingActive;
    }

    public void setDrivingActive(boolean drivingActive) {
        this.drivingActive = drivingActive;
    }


    public void registerActivityUpdates() {
        // Without the permission it returns quietly, and neither listener runs.
        if (ContextCompat.checkSelfPermission(GlobalAppClass.getAppContext(), Manifest.permission.ACTIVITY_RECOGNITION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        } else {

            List<ActivityTransition> activityTransitions = new ArrayList<>();

            //define supported activities
            List<Integer> supportedActivities = Arrays.asList(DetectedActivity.IN_VEHICLE, DetectedActivity.STILL);
            // Each type gets an ENTER and an EXIT, so the request holds four transitions.
            for (Integer activityType : supportedActivities) {
                activityTransitions.add(
                        new ActivityTransition.Builder()
                                .setActivityType(activityType)
                                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                                .build());
                activityTransitions.add(
                        new ActivityTransition.Builder()
                                .setActivityType(activityType)
                                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                                .build());
            }

            ActivityTransitionRequest request = new ActivityTransitionRequest(activityTransitions);
            Task<Void> task = ActivityRecognition.getClient(GlobalAppClass.getAppContext()).requestActivityTransitionUpdates(request, activityIntent);
            task.addOnSuccessListener(this::onRecognitionStarted);
            task.addOnFailureListener(this::onRecognitionFailed);

        }

    }

    private void onRecognitionStarted(Void result) {
    }

    private void onRecognitionFailed(Exception exception) {
    }

    public void startPolling() {
        StatusPoller r = new StatusPoller();
        if (pollFuture != null) {
            // cancel(true) also interrupts a run in progress, so repeated calls never leave two
            // poll tasks scheduled.
            pollFuture.cancel(true);
        }
        // Delay 0 runs the first poll at once; each later run starts 5 s after the previous one
        // ends, e.g. near 0 s, 5 s and 10 s.
        pollFuture = scheduler.scheduleWithFixedDelay(r, 0, 5, TimeUnit.SECONDS);
    }

    public void stopPolling() {
        if (pollFuture != null) {
            pollFuture.cancel(true);
        }
    }

    class StatusPoller implements Runnable {
        @Override
        public void run() {
            if (drivingActive) {
                DrivingEvent drivingEvent = new DrivingEvent();
                drivingEvent.setDrivingActive(true);
                // A fresh event goes out on every run while the flag stays true, about every 5
                // seconds.
                EventBus.getDefault().post(drivingEvent);
            } else {
                String logTag = tag;
            }
        }
    }

}
