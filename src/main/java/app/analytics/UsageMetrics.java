/*
 * Keeps usage counters and flags in the YSTM_metrics preferences file, which ShowcaseTips reads to
 * decide which tips are due. Every increment reads the stored value, adds one and commits
 * synchronously, and every getter falls back to 0 or false when its key was never written.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public class UsageMetrics {
    SharedPreferences prefs;
    /**
     * One editor is reused for every write.
     */
    SharedPreferences.Editor editor;

    public UsageMetrics(Context context) {
        prefs = context.getSharedPreferences("YSTM_metrics", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void incrementSettingsOpened() {
        int num = prefs.getInt("settingsOpened", 0);
        num = num + 1;
        editor.putInt("settingsOpened", num);
        editor.commit();
    }

    public void incrementRateSale() {
        // The didRateSale key holds a count; ShowcaseTips treats any value above 0 as a rated
        // sale.
        int num = prefs.getInt("didRateSale", 0);
        num = num + 1;
        editor.putInt("didRateSale", num);
        editor.commit();
    }

    public void markMarkerColorSet() {
        // Once set, this flag is never cleared by this class.
        editor.putBoolean("didSetMarkerColor", true);
        editor.commit();
    }


    public void incrementStarsTapped() {
        int num = prefs.getInt("numStarsTapped", 0);
        num = num + 1;
        editor.putInt("numStarsTapped", num);
        editor.commit();
    }

    public void incrementAddSaleHereTaps() {
        int num = prefs.getInt("addSaleHereTaps", 0);
        num = num + 1;
        editor.putInt("addSaleHereTaps", num);
        editor.commit();
    }

    public void incrementInfoWindowTaps() {
        int num = prefs.getInt("infoWindowTaps", 0);
        num++;
        editor.putInt("infoWindowTaps", num);
        editor.commit();
    }

    public int getAddSaleHereTaps() {
        return prefs.getInt("addSaleHereTaps", 0);
    }


    public int getSettingsOpened() {
        return prefs.getInt("settingsOpened", 0);
    }

    public boolean isMarkerColorSet() {
        return prefs.getBoolean("didSetMarkerColor", false);
    }

    public int getInfoWindowTaps(){
        return prefs.getInt("infoWindowTaps", 0);
    }

    public int getAppStarts() {
        return prefs.getInt("numAppStarts", 0);
    }

    public int getRateSale() {
        return prefs.getInt("didRateSale", 0);
    }


    /**
     * Several tips need this count above 3, so they become possible from the fourth recorded start
     * onward.
     */
    public void incrementAppStarts() {
        int num = prefs.getInt("numAppStarts", 0);
        num = num + 1;
        editor.putInt("numAppStarts", num);
        editor.commit();
    }

}
