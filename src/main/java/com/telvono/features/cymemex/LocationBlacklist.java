package com.telvono.features.cymemex;

import app.analytics.MicroGeoPoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A persisted list of points. A point within 1000 m of any stored point counts as blacklisted.
 * Points are stored as JSON under key "blacklist" in the "cymemex" preferences.
 */
class LocationBlacklist {

    public final String TAG = LocationBlacklist.class.getSimpleName();
    // The maximum distance to confirm that a location is blacklisted
    private int distanceThresholdMeters = 1000;

    private List<MicroGeoPoint> locations = new ArrayList<>();


    public LocationBlacklist(Context context) {
        load(context);
        logLocations();
    }

    private void load(Context context) {
        SharedPreferences blacklistPrefs = context.getSharedPreferences("cymemex", Context.MODE_PRIVATE);
        String json = blacklistPrefs.getString("blacklist", "[]");

        // The list is cleared first so reloading does not duplicate entries. On a malformed entry
        // the loop stops and the points read before it are kept. A missing key reads as "[]",
        // which gives an empty list.
        locations.clear();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                double lat = obj.getDouble("lat");
                double lng = obj.getDouble("lng");
                MicroGeoPoint point = new MicroGeoPoint(lat, lng);
                locations.add(point);
            }
        } catch (JSONException e) {
            // ignore malformed data
        }
    }

    /**
     * Add a location to the blacklist
     */
    public void add(Context context, Location location) {
        MicroGeoPoint point = new MicroGeoPoint(location.getLatitude(), location.getLongitude());
        // Skips points already within 1000 m of a stored one, so nearby duplicates are never
        // saved.
        if (!isNearBlacklisted(point)) {
            locations.add(point);
            save(context);
        }

    }

    /**
     * Check if there is a location near the point
     */
    public boolean isNearBlacklisted(MicroGeoPoint point) {
        for (MicroGeoPoint stored : locations) {
            // The comparison is strict: a point exactly 1000 m away is not near.
            if (stored.distanceTo(point) < distanceThresholdMeters) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if an android location is blacklisted
     */
    public boolean isBlacklisted(Location location) {
        MicroGeoPoint point = new MicroGeoPoint(location.getLatitude(), location.getLongitude());
        return isNearBlacklisted(point);
    }

    public void logLocations() {
        for (MicroGeoPoint point : locations) {
            String log = "blacklist location: " + point.getLatitude() + ", " + point.getLongitude();
        }
    }

    public void save(Context context) {
        try {
            JSONArray array = new JSONArray();
            for (MicroGeoPoint point : locations) {
                JSONObject obj = new JSONObject();
                obj.put("lat", point.getLatitude());
                obj.put("lng", point.getLongitude());
                array.put(obj);
            }

            SharedPreferences prefs = context.getSharedPreferences("cymemex", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("blacklist", array.toString());
            // apply writes asynchronously. Failures while building the JSON are swallowed and
            // nothing is saved.
            editor.apply();
        } catch (Exception e) {
        }
    }
}
