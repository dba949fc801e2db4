/*
 * Starts and stops the activity recognition foreground service, gated on both the activity
 * recognition and background location permissions. Starting also schedules a one-time worker
 * tagged CANCEL_WHEN_STALE.
 */
package app.cymemex;

import app.ui.MapState;

import android.content.Context;
import android.content.Intent;

import com.telvono.features.cymemex.CymeMexServiceCancelWorker;
import com.telvono.services.ActivityRecognitionService;
import com.telvono.utilities.GlobalAppClass;

import androidx.core.content.PermissionChecker;

import java.util.concurrent.TimeUnit;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public abstract class CymeMexWorkScheduler {
    public static boolean hasRequiredPermissions() {
        int hasBackgroundLocation;
        boolean hasActivityRecognition = PermissionChecker.checkSelfPermission(GlobalAppClass.getAppContext(), "android.permission.ACTIVITY_RECOGNITION") == PermissionChecker.PERMISSION_GRANTED;
        if (PermissionChecker.checkSelfPermission(GlobalAppClass.getAppContext(), "android.permission.ACCESS_BACKGROUND_LOCATION") == PermissionChecker.PERMISSION_GRANTED) {
            hasBackgroundLocation = 1;
        } else {
            hasBackgroundLocation = 0;
        }
        // Both permissions are required, and either one missing returns false.
        if (!hasActivityRecognition || hasBackgroundLocation == 0) {
            return false;
        }
        return true;
    }

    public static void scheduleStaleCancel(Context context) {
        // Pending work with this tag is cancelled first, so repeated calls leave a single request
        // from this method.
        WorkManager.getInstance(context).cancelAllWorkByTag("CANCEL_WHEN_STALE");
        // the elapsed time is in seconds, so MINUTES.toHours yields elapsed minutes
        TimeUnit timeUnit = TimeUnit.MINUTES;
        // The delay is 90 minutes minus the minutes since MapState's timestamp: a timestamp 1,800
        // seconds old gives 1800 / 60 = 30 and a 60-minute delay.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CymeMexServiceCancelWorker.class).setInitialDelay((int) (90 - timeUnit.toHours(System.currentTimeMillis() / 1000 - MapState.getInstance().getTimestamp())), timeUnit).addTag("CANCEL_WHEN_STALE").build();
        WorkManager.getInstance(context).enqueue(request);
    }

    public static boolean startTracking(Context context) {
        if (!hasRequiredPermissions()) {
            return false;
        }
        Intent action = new Intent(context, ActivityRecognitionService.class).setAction(ActivityRecognitionService.ACTION_START_FOREGROUND);
        // startForegroundService needs API 26 or later and requires the service to call
        // startForeground soon after it starts.
        context.startForegroundService(action);
        scheduleStaleCancel(context);
        return true;
    }

    public static void stopTracking(Context context) {
        if (hasRequiredPermissions()) {
            Intent action = new Intent(context, ActivityRecognitionService.class).setAction(ActivityRecognitionService.ACTION_STOP_FOREGROUND);
            // Stop is also sent through startForegroundService with the stop action, and only
            // while both permissions are still granted.
            context.startForegroundService(action);
        }
    }
}
