/*
 * Records where the device stops after leaving a vehicle and turns each stop into a stored crowd
 * sale. Activity transitions arrive through onActivityTransition: leaving a vehicle opens a Trip
 * that collects a location fix, and getting back in closes it. Closing runs validate, which sets
 * error bits, then reverseGeocode on a new thread, which calls sendEvent to store the sale.
 * Storing a sale with no error bits, or a transition more than 10 minutes after the last upload,
 * starts uploadPendingEvents on its own thread. The blacklist, the location client and the open
 * trip are shared by the tracker and its trips.
 */
package com.telvono.features.cymemex;

import app.analytics.AddressLookup;
import app.analytics.MicroGeoPoint;
import app.cymemex.CymeMexRepository;
import app.events.TrackingStateEvent;
import app.sales.CrowdSale;
import app.ui.MapState;
import app.ui.SaleListing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

class ActivityLocationTracker {

    private static final String TAG = ActivityLocationTracker.class.getSimpleName();

    // Minimum trip duration when no walking activity was detected
    private final long idleThresholdSeconds = TimeUnit.MINUTES.toSeconds(5);

    // Trips shorter than this get an error code
    private final long minDwellSeconds = TimeUnit.MINUTES.toSeconds(1);

    // Trips longer than this get an error code and their location is blacklisted
    private final long maxTripSeconds = TimeUnit.MINUTES.toSeconds(60);

    // Locations older than this are considered stale
    private final long staleLocationMillis = TimeUnit.SECONDS.toMillis(30);

    /**
     * Created lazily both here and in Trip.requestLocation, whichever runs first.
     */
    private FusedLocationProviderClient locationClient;
    // Background looper for location updates
    private Handler handler;
    /**
     * Tells whether TrackingStateEvent(true) has already been posted, so it goes out once per
     * enabled period and not on every transition.
     */
    private boolean inCar = false;

    /**
     * The open trip, from a vehicle exit to the next vehicle enter; null when no trip is open.
     */
    Trip trip = null;
    /**
     * Epoch seconds of the last upload start. It begins at 0, so the first enabled transition
     * always triggers an upload.
     */
    private long lastUploadTime = 0;
    private LocationBlacklist blacklist = null;

    /**
     * The handler thread's looper later receives the fresh-fix callbacks that
     * Trip.requestFreshLocation asks for.
     */
    public ActivityLocationTracker(Context ctx) {
        HandlerThread handlerThread = new HandlerThread("LocationHandlerThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        handler = new Handler(looper);

        startLocationUpdates(ctx);
    }

    private void startLocationUpdates(Context ctx) {
        if (blacklist == null) {
            blacklist = new LocationBlacklist(ctx);
        }

        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(ctx);
        }

        // Both fine and coarse permissions must be granted. Otherwise no last location is fetched
        // and nothing is added to the blacklist.
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            // The current location at construction time is passed to onLocation, which blacklists
            // it.
            locationClient.getLastLocation().addOnSuccessListener((location) -> onLocation(ctx, location));
        }
    }

    /**
     * All three must hold: the opt-in pref "cymemex" (default false), map data for today's
     * weekday, and a recent map timestamp.
     */
    private boolean isCymemexEnabled(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
        boolean open = prefs.getBoolean("cymemex", false);
        // Calendar counts Sunday as 1, so after subtracting 1 a Wednesday (4) becomes 3 and must
        // equal MapState's day.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // subtract 1 because DAY_OF_WEEK starts at 1
        today = today - 1;
        boolean dataCurrent = MapState.getInstance().getDay() == today;
        long timestamp = System.currentTimeMillis()/1000;
        long minutes = TimeUnit.MINUTES.toHours(timestamp - MapState.getInstance().getTimestamp());
        boolean visitedRecently = minutes < 90;
        return open && dataCurrent && visitedRecently;
    }

    private void onLocation(Context ctx, Location loc) {
        if (loc == null) {
            return;
        }
        String log = "location is " + loc.getLatitude() + ", " + loc.getLongitude() + " at " + loc.getTime();
        // Adds the point only if it is not already within the blacklist's distance of a stored
        // point.
        blacklist.add(ctx, loc);
    }

    /**
     * Posts every sale stored in the last four hours, whether or not it was sent before.
     */
    private static void uploadPendingEvents() {
        try {
            // postSale may throw IOException without declaring it
            if (false) {
                throw new IOException();
            }
            long timestamp = System.currentTimeMillis() / 1000;
            // Example: at 100000 s this asks for sales since 85600 s.
            long lastSynced = timestamp - TimeUnit.HOURS.toSeconds(4);
            List<CrowdSale> pendingEvents = MapState.getInstance().getDatabase().crowdSaleDao().getSince(lastSynced);
            // An IOException from postSale ends the loop, so the remaining sales are not posted in
            // that run.
            for (CrowdSale event : pendingEvents) {
                CymeMexRepository.postSale(event);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Synchronized so that transitions from several broadcasts cannot replace or end the same trip
     * at once.
     */
    public synchronized void onActivityTransition(Context ctx, ActivityTransitionEvent event) {
        if (!isCymemexEnabled(ctx)) {
            // While disabled, each transition resets inCar and posts TrackingStateEvent(false), so
            // the next enabled transition posts true again.
            inCar = false;
            TrackingStateEvent msg = new TrackingStateEvent(false);
            EventBus.getDefault().post(msg);
            return;
        }

        String log = "activity type: " + event.getActivityType() + ": " + event.getTransitionType();

        if (!inCar) {
            TrackingStateEvent msg = new TrackingStateEvent(true);
            EventBus.getDefault().post(msg);
        }
        inCar = true;

        if (blacklist == null) {
            blacklist = new LocationBlacklist(ctx);
        }

        // transition time is reported in elapsed realtime. Convert that to epoch time
        long nowRT = SystemClock.elapsedRealtime();
        long nanos = event.getElapsedRealTimeNanos();
        long millis = nanos / 1000000;
        long ageMillis = nowRT - millis;
        long now = System.currentTimeMillis();
        // Example: elapsed realtime now is 1,000,000 ms and the event nanos are 940,000,000,000,
        // so the age is 60,000 ms and the event time is the current epoch time minus 60 s.
        long tsEpochMillis = now - ageMillis;
        // activity type 0 is the vehicle
        if (event.getActivityType() == DetectedActivity.IN_VEHICLE) {
            // transition type 1 is leaving the activity
            if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT) {
                log = "activity transition exit " + event.getActivityType();
                log = "out of car " + tsEpochMillis;
                // A new exit replaces any trip still open without ending it, so that trip is never
                // validated or stored.
                trip = new Trip(ctx, tsEpochMillis);
            } else {
                log = "activity transition enter " + event.getActivityType();
                log = "back in car " + tsEpochMillis;
                // An enter with no open trip does nothing. Otherwise the trip is validated and
                // then dropped.
                if (trip != null) {
                    trip.endTrip(ctx, tsEpochMillis);
                    trip = null;
                }
            }
        } else if (event.getActivityType() == DetectedActivity.WALKING) {
            // A walking activity only counts while a trip is open. It later lifts the
            // short-trip-without-walking error.
            if (trip != null) {
                trip.markWalking();
            }
        } else {
            String text = "activity type is " + event.getActivityType() + ", nothing to do";
        }

        // upload pending events at most every 10 min
        long secondsSinceLastUpload = (System.currentTimeMillis()/1000 - lastUploadTime);
        // The difference is in seconds and must exceed 600. Example: with the last upload at 1000
        // s, a transition at 1601 s uploads and one at 1600 s does not.
        if (secondsSinceLastUpload > TimeUnit.MINUTES.toSeconds(10)) {
            triggerUpload();
        }
    }

    public void logActivity(Context ctx, DetectedActivity activity) {
        String text = "activity is " + activity.getType();
    }

    /**
     * The timestamp is set before the thread starts, so throttling counts from the start of an
     * upload, not from its end.
     */
    public void triggerUpload() {
        lastUploadTime = System.currentTimeMillis()/1000;
        new Thread(() -> uploadPendingEvents()).start();
    }

    /**
     * Handle the actual work of recording a sale
     */
    class Trip {
        /**
         * Epoch milliseconds of the vehicle exit, as computed in onActivityTransition.
         */
        long startTime;
        long endTime = 0;
        boolean walkingDetected = false;
        // Fixes arrive on the handler thread while the trip is validated on another.
        List<Location> locations = new CopyOnWriteArrayList<>();
        /**
         * Kept in the stored sale when reverse geocoding fails.
         */
        String address = "Unknown address";
        /**
         * Bit set filled by validate and reverseGeocode before sendEvent reads it.
         */
        int errorCodes = 0;

        /**
         * Receives fresh fixes on the tracker's handler thread after requestFreshLocation.
         */
        LocationCallback locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                Location l = null;
                try {
                    if (result != null && result.getLastLocation() != null) {
                        l = result.getLastLocation();
                        // Inserting at index 0 keeps the newest fix first, and validate and
                        // buildEvent read index 0.
                        locations.add(0, l);
                        long tsEpochSec = l.getTime()/1000;
                        String gpsLog = "received exact GPS position " + l.getLatitude() + ", " + l.getLongitude() + " at " + tsEpochSec;
                    }
                } finally {
                    // Stop updates once a location newer than the trip start arrived
                    if (l != null && l.getTime() > startTime - staleLocationMillis) {
                        // Example: with startTime 1,000,000 ms, a fix at 980,000 ms is newer than
                        // 970,000 ms and stops updates, while a fix at 960,000 ms keeps them
                        // running.
                        locationClient.removeLocationUpdates(locationCallback);
                    }
                }
            }
        };

        /**
         * The location request starts at once, so a fix can arrive before endTrip runs.
         */
        public Trip(Context ctx, long timestamp) {
            startTime = timestamp;
            requestLocation(ctx);
        }

        private void requestLocation(Context ctx) {
            if (locationClient == null) {
                locationClient = LocationServices.getFusedLocationProviderClient(ctx);
            }
            // A failure is only passed to logError, which does nothing. No fresh fix is requested
            // in that case.
            locationClient.getLastLocation()
                    .addOnSuccessListener((location) -> addLocation(location))
                    .addOnFailureListener((e) -> logError(e));
        }

        /**
         * Error bits: 1 too long, 2 shorter than 60 s, 4 under 300 s without walking, 8 stale fix,
         * 16 no location, 32 blacklisted, 64 near a listing. Example: a 45 s trip with no walking
         * gives 2|4 = 6.
         */
        private void validate(Context ctx) {
            // With no location, bit 16 is set and the method returns early. No geocoding runs and
            // no sale is stored, so the trip is lost.
            if (locations.isEmpty()) {
                errorCodes = errorCodes | (1 << 4);
                return;
            }

            // Only the newest fix is checked. A blacklisted point still produces a stored sale,
            // but with bit 32, so it is never uploaded on its own.
            if (blacklist.isBlacklisted(locations.get(0))) {
                errorCodes = errorCodes | (1 << 5);
            }

            // Whole seconds, truncated by durationSeconds.
            long duration = durationSeconds();
            if (duration < minDwellSeconds) {
                errorCodes = errorCodes | (1 << 1);
            }

            if (duration > maxTripSeconds) {
                errorCodes = errorCodes | (1 << 0);
                // Also blacklist this location
                blacklist.add(ctx, locations.get(0));
            }

            if (!walkingDetected && duration < idleThresholdSeconds) {
                // short trip without a walking activity
                errorCodes = errorCodes | 1 << 2;
            }

            // Geocoding and storing then run on a new thread, so validate returns before the sale
            // is written.
            Location l = locations.get(0);
            if (l.getTime() < startTime - staleLocationMillis) {
                // the first location is older than the trip start
                errorCodes = errorCodes | 1 << 3;

                for (Location loc : locations) {
                    long tsEpochSec = loc.getTime()/1000;
                    String gpsLog = "location " + loc.getLatitude() + ", " + loc.getLongitude() + " at " + tsEpochSec;
                }
            }

            // Try to get the address
            new Thread(() -> reverseGeocode(l)).start();
        }

        private CrowdSale buildEvent() {
            Location l = locations.get(0);
            // Time is stored in epoch seconds and the duration in seconds. The errorCodes value at
            // call time, including the bit 64 set by reverseGeocode, goes into the sale.
            CrowdSale event = new CrowdSale(l.getLatitude(), l.getLongitude(), startTime/1000, durationSeconds(), address, errorCodes, "unknown");
            return event;
        }

        private void sendEvent() {
            // check for an existing matching event
            CrowdSale event = buildEvent();
            // If a matching sale already exists, nothing is inserted and no upload is triggered.
            List<CrowdSale> existing = CymeMexRepository.findSalesFor(event);
            if (!existing.isEmpty()) {
                return;
            }

            MapState.getInstance().getDatabase().crowdSaleDao().insert(event);
            // Only events without errors trigger an upload
            if (errorCodes == 0) {
                // A sale with errors is still inserted locally but does not trigger an upload
                // here. uploadPendingEvents may still post it later, since it sends everything
                // from the last four hours.
                triggerUpload();
            } else {
                String log = "not sending this cymemex event because errorCodes:" + errorCodes;
            }
        }

        /**
         * A null or stale last location falls back to fresh updates. Only a fix under 30 s old is
         * kept directly.
         */
        private void addLocation(Location location) {
            if (location == null) {
                requestFreshLocation();
                return;
            }
            String log = "location is " + location.getLatitude() + ", " + location.getLongitude() + " at " + location.getTime();

            // Make sure the location is not old by checking how long ago it was made
            long age = System.currentTimeMillis() - location.getTime();
            // Example: a fix taken 45,000 ms ago is stale, while one taken 20,000 ms ago is kept.
            if (age > staleLocationMillis) {
                log = "last location is stale by " + age + " ms";
                requestFreshLocation();
            } else {
                locations.add(location);
            }
        }

        private static void logError(Exception e) {
        }

        // Turn a location into an address, then store the event
        private void reverseGeocode(Location location) {
            try {
                // check if there is a sale near here
                MicroGeoPoint p = new MicroGeoPoint(location.getLatitude(), location.getLongitude());
                // Stops at the first nearby listing, because a single match is enough to set bit
                // 64.
                for (SaleListing s : (Collection<SaleListing>) MapState.getInstance().sales.values()) {
                    if (s.getLocation().isNear(p)) {
                        errorCodes = errorCodes | 1 << 6;
                        break;
                    }
                }
                // Any exception here, including a failed lookup, keeps the default address. Bit 64
                // is kept if it was already set.
                Address addr = AddressLookup.lookup(location.getLatitude(), location.getLongitude());
                this.address = addr.getAddressLine(0);
            } catch (Exception e) {
                String log = "failed to reverse geocode " + location.getLatitude() + ", " + location.getLongitude();
            }
            // Runs after the try so that the sale is stored even when geocoding fails.
            sendEvent();
        }

        private void requestFreshLocation() {
            LocationRequest.Builder builder = new LocationRequest.Builder(TimeUnit.SECONDS.toMillis(30))
                    .setPriority(Priority.PRIORITY_HIGH_ACCURACY);
            // Asks for 30 s updates at high accuracy on the handler thread's looper. The callback
            // stops them once a fix newer than the trip start arrives.
            locationClient.requestLocationUpdates(builder.build(), locationCallback, handler.getLooper());
        }

        /**
         * Removing updates first stops new fixes from changing locations after validation has
         * started.
         */
        public void endTrip(Context ctx, long timestamp) {
            // Stop location updates before validating
            if (locationClient != null) {
                locationClient.removeLocationUpdates(locationCallback);
            }

            this.endTime = timestamp;
            this.validate(ctx);
        }

        public long durationSeconds() {
            // Integer division truncates. Example: from 1,000,000 ms to 1,059,999 ms gives 59 s,
            // which sets bit 2.
            return (this.endTime - this.startTime)/1000;
        }

        /**
         * Called for walking transitions while the trip is open. It clears the way for a trip
         * under 300 s to avoid bit 4.
         */
        public void markWalking() {
            walkingDetected = true;
        }
    }

}
