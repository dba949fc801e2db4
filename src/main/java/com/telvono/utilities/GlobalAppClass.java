package com.telvono.utilities;

import android.app.Application;
import android.content.Context;

import com.telvono.R;

import i4.d_2;
import i4.e_2;
import i4.f_2;
import i4.k_2;

import app.analytics.ColorFilterDbHelper;
import app.sales.MarkersDbHelper;

/**
 * Application subclass holding the app-wide stores and the analytics tracker.
 */
public class GlobalAppClass extends Application {

    /**
     * These statics are set in onCreate and stay null until then.
     */
    private static Context appContext;
    private static MarkersDbHelper preferenceStore;
    private static ColorFilterDbHelper cacheStore;

    /**
     * The {@link k_2} used to send tracking data.
     */
    k_2 tracker;

    public static Context getAppContext() {
        return appContext;
    }

    public static ColorFilterDbHelper getCacheStore(){
        return cacheStore;
    }

    public static MarkersDbHelper getPreferenceStore(){
        return preferenceStore;
    }

    /**
     * Unlike trackEvent, exceptions from the tracker propagate to the caller here.
     */
    public synchronized void trackScreen(String screenName) {
        k_2 t = getTracker();
        t.n(screenName);
        t.e(new e_2().a());
    }

    /**
     * Exceptions are swallowed, so a tracking failure never reaches the caller.
     */
    public synchronized void trackEvent(String category, String action, String label, long value){
        try {
            k_2 t = getTracker();
            t.e(new f_2().d(category).c(action).e(label).f(value).a());
        }catch (Exception e){
            e.toString();
        }
    }

    /**
     * Gets the {@link k_2} for this {@link Application}.
     * @return tracker
     */
    public synchronized k_2 getTracker() {
        // The tracker is created lazily under the instance lock, so concurrent callers share one
        // tracker.
        if (tracker == null) {
            d_2 analytics = d_2.i(this);
            tracker = analytics.k(R.xml.global_tracker);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is passed to the stores, so they hold no activity.
        appContext=getApplicationContext();
        preferenceStore=new MarkersDbHelper(getApplicationContext());
        cacheStore=new ColorFilterDbHelper(getApplicationContext());
    }
}
