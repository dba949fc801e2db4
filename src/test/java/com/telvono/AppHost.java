package com.telvono;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import app.ui.MapState;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The host's part that a device and launcher would do: server, providers, location, launching. */
public final class AppHost {
    private AppHost() {
    }

    /** Starts the server stand-in and creates the content providers the manifest declares. */
    public static void boot() {
        StandInServer.start();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.telvono.androidx-startup");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.telvono.com.squareup.picasso");
    }

    /** Gives the device a GPS fix and the app the permission to read it. */
    public static void setLocation(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Puts a listing for the map's current sale day on the server, as a record the feed serves. */
    public static String addSaleToday(String title, String description, String address, double lat, double lng) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        return StandInServer.addListing(new JSONObject()
                .put("title", title).put("description", description).put("address", address)
                .put("date", MapState.weekdayStartSeconds(MapState.dayOfWeekOf(now)))
                .put("lat", lat).put("lng", lng));
    }

    /** Sets the device's time zone so that its clock reads midday now (the map's day turns at 16:00). */
    public static void setClockToMidday() {
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT%+03d:00", (12 - utcHour + 36) % 24 - 12)));
    }

    /** Runs the main looper in 50 ms steps of its clock, giving background work time, until the condition holds (at most 10 s). */
    public static boolean idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    private static final List<ActivityController<?>> launched = new ArrayList<>();

    /** Launches the app as the launcher (or a deep link) would and returns the next activity it starts. */
    public static Activity launch(Intent intent) {
        Activity splash = track(Robolectric.buildActivity(SplashScreenActivity.class, intent)).setup().get();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null || splash.isFinishing());
        if (next[0] == null) return splash;
        return track(Robolectric.buildActivity(MapV2.class, next[0])).setup().get();
    }

    public static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        launched.add(controller);
        return controller;
    }

    /** Recreates a launched screen as a rotation does (its state saved and restored) and returns the new one. */
    public static Activity recreate(Activity screen) {
        for (ActivityController<?> controller : launched) if (controller.get() == screen) return controller.recreate().get();
        throw new IllegalArgumentException("not launched here");
    }

    /** Closes what a test launched, as the user leaving the app would, so nothing outlives the test. */
    public static void closeAll() {
        for (ActivityController<?> controller : launched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the app itself
            }
        }
        launched.clear();
    }

    /** The map that the map screen's MapFragment hands over, as it hands it to the app. */
    public static GoogleMap googleMap(Activity map) {
        return googleMap(map, R.id.map);
    }

    /** The map that a screen's MapFragment (by its id) hands over, as it hands it to the app. */
    public static GoogleMap googleMap(Activity screen, int fragmentId) {
        GoogleMap[] found = new GoogleMap[1];
        ((MapFragment) screen.getFragmentManager().findFragmentById(fragmentId)).getMapAsync(m -> found[0] = m);
        idleUntil(() -> found[0] != null);
        return found[0];
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.telvono", SplashScreenActivity.class.getName());
    }
}
