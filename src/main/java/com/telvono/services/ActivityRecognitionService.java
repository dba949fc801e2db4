/*
 * Runs as a foreground service with an ongoing notification, once
 * CymeMexWorkScheduler.hasRequiredPermissions() allows it. Each CrowdSaleEvent on the default
 * EventBus then rewrites that notification's text and tap target. onCreate makes the first
 * attempt, and a later START_FOREGROUND intent retries only while isForeground is false. The
 * isForeground flag keeps the EventBus registration tied to the foreground state, so unregistering
 * in STOP_FOREGROUND or onDestroy happens only after a successful register in startForegroundMode.
 */
package com.telvono.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

import com.telvono.MapV2;
import com.telvono.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.events.CrowdSaleEvent;

import app.cymemex.CymeMexWorkScheduler;

import androidx.core.app.NotificationCompat;

/**
 * Keeps itself in the foreground with a notification only while CymeMexWorkScheduler reports
 * the required permissions. It is controlled by the START_FOREGROUND and STOP_FOREGROUND actions.
 */
public class ActivityRecognitionService extends Service {
    /**
     * Boolean extras put on the MapV2 intent, so the activity can tell a plain notification tap
     * (EXTRA_NOTIFICATION) from a tap after a sale event (EXTRA_DETECTION).
     */
    public static String EXTRA_NOTIFICATION = "ACTIVITY_CYMEMEX_NOTIFICATION";
    public static String EXTRA_DETECTION = "ACTIVITY_CYMEMEX_DETECTION";
    /**
     * Intent actions compared with equals in onStartCommand, so any other action falls through to
     * START_STICKY unchanged.
     */
    public static String ACTION_START_FOREGROUND = "START_FOREGROUND";
    public static String ACTION_STOP_FOREGROUND="STOP_FOREGROUND";
    private final String TAG = ActivityRecognitionService.class.getSimpleName();
    /**
     * Used both as the channel id and as its visible name.
     */
    String channelId = "CHANNEL_ACTIVITY_RECOGNITION";
    /**
     * Shared by startForeground and notify, so a sale update replaces the running notification
     * instead of adding a second one.
     */
    int notificationId=1;
    /**
     * True only after startForegroundMode succeeds, which is also when this object is registered
     * on EventBus; reset to false on STOP_FOREGROUND.
     */
    private boolean isForeground = false;

    public ActivityRecognitionService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * contentText may be null, as on first start, in which case only the title shows.
     */
    private Notification buildNotification(String contentText, PendingIntent pendingIntent){
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this,channelId
                    );
         notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Crowd Source Sale Detection is running")
                    .setContentText(contentText)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory("service")
                    .setContentIntent(pendingIntent);
         return notificationBuilder.build();
    }

    @Override
    public void onCreate() {
        startForegroundMode();
    }

    /**
     * Returns false with no side effects when permissions are missing, and the START_FOREGROUND
     * caller then stops the service; onCreate ignores the result.
     */
    private boolean startForegroundMode(){
        if(CymeMexWorkScheduler.hasRequiredPermissions()) {
            isForeground = true;
            EventBus.getDefault().register(this);
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            Intent openActivity = new Intent(this, MapV2.class);
            openActivity.putExtra(ActivityRecognitionService.EXTRA_NOTIFICATION, true);

            // Request code 0 and the same MapV2 target are reused in cymeMexEventUpdate, whose
            // FLAG_UPDATE_CURRENT then replaces this intent's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openActivity, PendingIntent.FLAG_MUTABLE);
            Notification notification = buildNotification(null, pendingIntent);
            startForeground(notificationId, notification);
            return true;
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, skips both actions; onCreate has already
        // attempted foreground mode.
        if(intent!=null) {
            if (ACTION_START_FOREGROUND.equals(intent.getAction()))
            {
                if (!isForeground) {
                   // When permissions are still missing, the service stops itself and asks not to
                   // be recreated.
                   if(!startForegroundMode()){
                       stopSelf();
                       return START_NOT_STICKY;
                   };
                }

            } else if (ACTION_STOP_FOREGROUND.equals(intent.getAction())) {
                // Removes the notification, then unregisters only if startForegroundMode had
                // registered.
                stopForeground(true);
                if (isForeground) EventBus.getDefault().unregister(this);
                isForeground = false;
                // Stops the service only if startId is the most recent start request.
                stopSelfResult(startId);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Matches the conditional register, so a service that never reached foreground does not
        // unregister.
        if (isForeground) EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The user's own crowd sale was published: the running notification shows it, and a tap opens
     * the map with EXTRA_DETECTION.
     */
    @Subscribe
    public void cymeMexEventUpdate(CrowdSaleEvent event) {
        Intent openActivity = new Intent(this, MapV2.class);
        openActivity.putExtra(ActivityRecognitionService.EXTRA_DETECTION, true);
        // Because request code 0 and the MapV2 component match the original, FLAG_UPDATE_CURRENT
        // swaps that PendingIntent's extras to EXTRA_DETECTION in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openActivity, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, buildNotification(event.sale.toString(), pendingIntent));
    }

}
