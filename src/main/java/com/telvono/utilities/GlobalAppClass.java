/*
 * Application class that, in onCreate, stores the application context and builds one
 * MarkersDbHelper and one ColorFilterDbHelper into static fields for app-wide access. The static
 * getters return null if called before onCreate. The analytics Tracker is created lazily from
 * R.xml.global_tracker on first use and shared by trackScreen and trackEvent.
 */
package com.telvono.utilities;

import android.app.Application;
import android.content.Context;

import com.telvono.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.analytics.ColorFilterDbHelper;
import app.sales.MarkersDbHelper;

/**
 * Application subclass holding the app-wide stores and the analytics tracker.
 */
public class GlobalAppClass extends Application {

    private static Context appContext;
    private static MarkersDbHelper markersDbHelper;
    private static ColorFilterDbHelper colorFilterDbHelper;

    /**
     * The {@link Tracker} used to send tracking data.
     */
    Tracker tracker;

    public static Context getAppContext() {
        return appContext;
    }

    public static ColorFilterDbHelper getColorFilterDbHelper(){
        return colorFilterDbHelper;
    }

    public static MarkersDbHelper getMarkersDbHelper(){
        return markersDbHelper;
    }

    /**
     * Sets the screen name on the shared tracker before sending, so later hits also carry it.
     */
    public synchronized void trackScreen(String screenName) {
        Tracker t = getTracker();
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Any exception during sending is caught, so a tracking failure never reaches the caller.
     */
    public synchronized void trackEvent(String category, String action, String label, long value){
        try {
            Tracker t = getTracker();
            t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
        }catch (Exception e){
            e.toString();
        }
    }

    /**
     * Gets the {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    public synchronized Tracker getTracker() {
        // Creation happens under the instance lock, so concurrent first calls share one tracker.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the helpers are built, so getAppContext is usable by the time they exist.
        appContext=getApplicationContext();
        markersDbHelper=new MarkersDbHelper(getApplicationContext());
        colorFilterDbHelper=new ColorFilterDbHelper(getApplicationContext());
    }
}
