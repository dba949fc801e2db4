/*
 * Counts how often the user performs certain actions and reports each count, reduced to a range
 * label, as a Firebase Analytics user property, alongside yes/no and raw-number properties. One
 * lazily created shared instance holds the Firebase handle and a private preferences file whose
 * integer counters survive restarts. Each log method reads its counter, stores the incremented
 * value with a blocking commit, then labels that new value through bucketLabel before setting the
 * property. The two getters read the same keys without changing them, and the set methods write a
 * property directly without touching stored state.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {
    private FirebaseAnalytics firebaseAnalytics;
    SharedPreferences prefs;
    /**
     * One editor is shared by every counter method, and each method puts and commits in a single
     * step so no change is left pending between calls.
     */
    SharedPreferences.Editor prefsEditor;
    private final String zeroBucket = "zero";
    private final String oneToTenBucket = "1 - 10";
    private final String tenToHundredBucket = "10 - 100";
    private final String hundredToThousandBucket = "100 - 1000";
    private final String overThousandBucket = "> 1000";

    /**
     * Built on the first getInstance call and reused for the rest of the process.
     */
    private static AnalyticsTracker instance = null;

    private AnalyticsTracker(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        prefs = context.getSharedPreferences("YSTM_analytics", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * Only the first call's context builds the instance; the context passed to any later call is
     * ignored.
     */
    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    // Maps a usage count to a coarse range label reported as a user property.
    private String bucketLabel(int amt) {
        // Zero is the default, so a count of 0 skips every range test below.
        String label = zeroBucket;
        if (amt != 0) {
            // Any nonzero count under 10 lands here, negatives included; 10 itself goes to the
            // next range, so 9 gives "1 - 10", 10 gives "10 - 100" and 1000 gives "> 1000".
            if (amt < 10) {
                label = oneToTenBucket;
            } else if (amt < 100) {
                label = tenToHundredBucket;
            } else if (amt < 1000) {
                label = hundredToThousandBucket;
            } else if (amt >= 1000) {
                label = overThousandBucket;
            }
        }
        return label;
    }

    /**
     * Reads the counter that logSalesAdded increments; returns 0 until it has been called once.
     */
    public int getSalesAddedCount() {
        return prefs.getInt("num_sales_added", 0);
    }

    public int getSalesViewedCount() {
        return prefs.getInt("num_sales_viewed", 0);
    }

    public void logDrawRoutelines() {
        int draw_routelines = prefs.getInt("num_draw_routelines", 0);
        // The pre-increment makes the stored and labelled value the new count, so the first call
        // stores 1 and reports "1 - 10", and the tenth stores 10 and reports "10 - 100".
        prefsEditor.putInt("num_draw_routelines", ++draw_routelines);
        // commit writes synchronously, so the new count is on disk before the user property is
        // set.
        prefsEditor.commit();
        String bucket = bucketLabel(draw_routelines);
        firebaseAnalytics.setUserProperty("draw_routelines", bucket);
    }

    public void logNotesCreated() {
        int notes_created = prefs.getInt("num_notes_created", 0);
        prefsEditor.putInt("num_notes_created", ++notes_created);
        prefsEditor.commit();
        String bucket = bucketLabel(notes_created);
        firebaseAnalytics.setUserProperty("notes_created", bucket);
    }

    public void logOptimize() {
        int num_optimize = prefs.getInt("num_optimize", 0);
        prefsEditor.putInt("num_optimize", ++num_optimize);
        prefsEditor.commit();
        String bucket = bucketLabel(num_optimize);
        firebaseAnalytics.setUserProperty("optimize", bucket);
    }

    /**
     * Same read, increment, commit and label sequence as logDrawRoutelines, on the key that
     * getSalesAddedCount reads.
     */
    public void logSalesAdded() {
        int sales_added = prefs.getInt("num_sales_added", 0);
        prefsEditor.putInt("num_sales_added", ++sales_added);
        prefsEditor.commit();
        String bucket = bucketLabel(sales_added);
        firebaseAnalytics.setUserProperty("sales_added", bucket);
    }

    public void logSalesColored() {
        int num_sales_colored = prefs.getInt("num_sales_colored", 0);
        prefsEditor.putInt("num_sales_colored", ++num_sales_colored);
        prefsEditor.commit();
        String bucket = bucketLabel(num_sales_colored);
        firebaseAnalytics.setUserProperty("sales_colored", bucket);
    }

    public void logSalesStarred() {
        int sales_starred = prefs.getInt("num_sales_starred", 0);
        prefsEditor.putInt("num_sales_starred", ++sales_starred);
        prefsEditor.commit();
        String bucket = bucketLabel(sales_starred);
        firebaseAnalytics.setUserProperty("sales_starred", bucket);
    }

    /**
     * Uses the key that getSalesViewedCount reads, so that getter reflects every call here.
     */
    public void logSalesViewed() {
        int sales_viewed = prefs.getInt("num_sales_viewed", 0);
        prefsEditor.putInt("num_sales_viewed", ++sales_viewed);
        prefsEditor.commit();
        String bucket = bucketLabel(sales_viewed);
        firebaseAnalytics.setUserProperty("sales_viewed", bucket);
    }

    public void logSocialChanges() {
        int social_changes = prefs.getInt("num_social_changes", 0);
        prefsEditor.putInt("num_social_changes", ++social_changes);
        prefsEditor.commit();
        String bucket = bucketLabel(social_changes);
        firebaseAnalytics.setUserProperty("social_changes", bucket);
    }

    public void setHasCheckEnabled(boolean has_check_enabled) {
        // Boolean properties are sent as the strings "yes" or "no" and are not stored locally.
        String bucket = has_check_enabled ? "yes" : "no";
        firebaseAnalytics.setUserProperty("has_check_enabled", bucket);
    }

    public void setHasGps(boolean has_gps) {
        String bucket = has_gps ? "yes" : "no";
        firebaseAnalytics.setUserProperty("has_gps", bucket);
    }

    public void setCymemex(boolean is_cymemex) {
        String bucket = is_cymemex ? "yes" : "no";
        firebaseAnalytics.setUserProperty("is_cymemex", bucket);
    }

    public void setDarkMapEnabled(boolean has_dark_map_enabled) {
        String bucket = has_dark_map_enabled ? "yes" : "no";
        firebaseAnalytics.setUserProperty("has_dark_map_enabled", bucket);
    }

    public void setDrivingModeEnabled(boolean has_driving_mode_enabled) {
        String bucket = has_driving_mode_enabled ? "yes" : "no";
        firebaseAnalytics.setUserProperty("has_driving_mode_enabled", bucket);
    }

    public void setHistoryEnabled(boolean has_history_enabled) {
        String bucket = has_history_enabled ? "yes" : "no";
        firebaseAnalytics.setUserProperty("has_history_enabled", bucket);
    }

    public void setSignedIn(boolean is_signed_in) {
        String bucket = is_signed_in ? "yes" : "no";
        firebaseAnalytics.setUserProperty("is_signed_in", bucket);
    }

    public void setSubscriber(boolean is_subscriber) {
        String bucket = is_subscriber ? "yes" : "no";
        firebaseAnalytics.setUserProperty("is_subscriber", bucket);
    }

    public void setUsingCustomLocation(boolean is_using_custom_location) {
        String bucket = is_using_custom_location ? "yes" : "no";
        firebaseAnalytics.setUserProperty("is_using_custom_location", bucket);
    }

    public void setMapAdBannerState(int map_ad_banner_state) {
        // Sent as the plain number rather than a range label, so each distinct value appears as
        // its own property value.
        firebaseAnalytics.setUserProperty("map_ad_banner_state", String.valueOf(map_ad_banner_state));
    }

    public void setSearchRadiusValue(int search_radius_value) {
        // Like the banner state, the radius is reported unbucketed and is not stored in the
        // preferences file.
        firebaseAnalytics.setUserProperty("search_radius_value", String.valueOf(search_radius_value));
    }

}
