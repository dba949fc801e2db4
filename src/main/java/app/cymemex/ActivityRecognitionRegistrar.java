/*
 * Manages activity transition updates along with two small static helpers. register requests enter
 * and exit transitions for being in a vehicle and for walking, delivered as broadcasts through one
 * PendingIntent built at construction, and unregister removes them with that same intent. Both
 * methods are synchronized on the instance and do nothing without the activity recognition
 * permission. The static helpers read sales from the shared database as markers and keep a
 * snackbar timestamp in the cymemex preferences.
 */
package app.cymemex;

import app.analytics.SaleDateUtil;
import app.sales.CrowdSale;
import app.ui.MapState;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.telvono.features.cymemex.CymeMexActivityReceiver;
import com.telvono.utilities.GlobalAppClass;

import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;

/**
 * Registers activity transition updates delivered to CymeMexActivityReceiver. The registered
 * flag keeps register and unregister from repeating calls.
 */
public class ActivityRecognitionRegistrar {
    private boolean registered = false;
    /**
     * register and unregister both use this one intent, so removal targets the same registration.
     */
    private PendingIntent pendingIntent;

    public ActivityRecognitionRegistrar(Activity activity) {
        this.pendingIntent = createPendingIntent(activity);
    }

    public static List getCymeMexIds() {
        // Passes the start of today in epoch seconds to getBefore and converts each returned sale
        // with toMarker; the list is empty when no sale is returned.
        List<CrowdSale> before = MapState.getInstance().getDatabase().crowdSaleDao().getBefore(SaleDateUtil.getStartOfDay(System.currentTimeMillis() / 1000));
        List markers = new ArrayList<>();
        for (CrowdSale sale : before) {
            markers.add(sale.toMarker());
        }
        return markers;
    }

    public static long getLastSnackbarTimestamp() {
        // This is the same "cymemex" preference file that CymeMexRepository uses for
        // lastPullTimestamp. The value defaults to 0 when unset.
        return GlobalAppClass.getAppContext().getSharedPreferences("cymemex", 0).getLong("lastSnackbarTimestamp", 0);
    }

    private static void onRegisterFailure(Exception exc) {
    }

    private static void onRegisterSuccess(Void result) {
    }

    private static void onUnregisterFailure(Exception exc) {
    }

    private static void onUnregisterSuccess(Void result) {
    }

    public static PendingIntent createPendingIntent(Activity activity) {
        // The intent names the receiver class explicitly, with action CYMEMEX_ACTIVITY and request
        // code 0. From Android 12 (API 31) a PendingIntent must declare its mutability, and
        // FLAG_MUTABLE lets the system add transition results to the intent; older versions use
        // FLAG_UPDATE_CURRENT.
        return PendingIntent.getBroadcast(activity.getApplicationContext(), 0, new Intent(activity.getApplicationContext(), CymeMexActivityReceiver.class).setAction("CYMEMEX_ACTIVITY"), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void setLastSnackbarTimestamp(long timestamp) {
        // apply updates the in-memory value at once and writes to disk asynchronously.
        SharedPreferences.Editor edit = GlobalAppClass.getAppContext().getSharedPreferences("cymemex", 0).edit();
        edit.putLong("lastSnackbarTimestamp", timestamp);
        edit.apply();
    }

    public synchronized void register() {
        // Without the permission the call returns and leaves registered unchanged, so a later call
        // made after the grant can still register.
        if (PermissionChecker.checkSelfPermission(GlobalAppClass.getAppContext(), "android.permission.ACTIVITY_RECOGNITION") != PermissionChecker.PERMISSION_GRANTED) {
            return;
        }
        if (!this.registered) {
            // The flag is set before the request is sent, so a repeated call while the request is
            // pending does nothing.
            this.registered = true;
            List<ActivityTransition> transitions = new ArrayList<>();
            // Two activity types, each with an enter and an exit transition, give four transitions
            // in the request.
            for (Integer activityType : Arrays.asList(new Integer[]{DetectedActivity.IN_VEHICLE, DetectedActivity.WALKING})) {
                transitions.add(new ActivityTransition.Builder().setActivityType(activityType.intValue()).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
                transitions.add(new ActivityTransition.Builder().setActivityType(activityType.intValue()).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
            }
            ActivityTransitionRequest activityTransitionRequest = new ActivityTransitionRequest(transitions);
            Task task = ActivityRecognition.getClient(GlobalAppClass.getAppContext()).requestActivityTransitionUpdates(activityTransitionRequest, this.pendingIntent);
            task.addOnSuccessListener(result -> onRegisterSuccess((Void) result));
            task.addOnFailureListener(e -> onRegisterFailure(e));
        }
    }

    public synchronized void unregister() {
        // A missing permission returns before the flag check, leaving registered as it was.
        if (PermissionChecker.checkSelfPermission(GlobalAppClass.getAppContext(), "android.permission.ACTIVITY_RECOGNITION") != PermissionChecker.PERMISSION_GRANTED) {
            return;
        }
        if (this.registered) {
            this.registered = false;
            // Removal passes the same PendingIntent that register used, which identifies the
            // updates to stop.
            Task task = ActivityRecognition.getClient(GlobalAppClass.getAppContext()).removeActivityTransitionUpdates(this.pendingIntent);
            task.addOnSuccessListener(result -> onUnregisterSuccess((Void) result));
            task.addOnFailureListener(e -> onUnregisterFailure(e));
        }
    }
}
