/*
 * Static helpers for promoting a sale location on the server. saveSaleLocation stores a point and
 * a Note's JSON in the "billing" preferences under a caller-chosen key. promoteSavedSale reads
 * that point back and passes it to promotePoint, which sends an asynchronous GET carrying the
 * coordinates and MapState's current day. Coordinates are stored as microdegrees in longs.
 */
package com.telvono;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import app.ui.MapState;
import app.ui.Note;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

abstract class SalePromotion {

    /**
     * True only when message() equals "OK" and the text from body().string() parses to a positive integer. A
     * missing or non-numeric body counts as 0.
     */
    public static boolean isSuccessfulResponse(Response response) {
        int count = 0;
        if (response.body() != null) {
            try {
                count = Integer.parseInt(response.body().string());
            } catch (Exception e) {
                // count remains 0
            }
        }
        return response.message().equals("OK") && count > 0;
    }

    public static void promoteSavedSale(Context context, String key, Callback callback) {
        SharedPreferences prefs = context.getSharedPreferences("billing", 0);
        // A key that was never saved yields 0 for both values, so the point promoted is 0,0.
        long latMicro = prefs.getLong(key + "_lat", 0);
        long lngMicro = prefs.getLong(key + "_lng", 0);
        // Dividing by 1E6 undoes the scaling in saveSaleLocation; for example, 37774900 becomes
        // 37.7749.
        double lat = latMicro / 1E6;
        double lng = lngMicro / 1E6;
        promotePoint(new LatLng(lat, lng), callback);
    }

    public static void promotePoint(LatLng point, Callback callback) {
        int currentDay = MapState.getInstance().getDay();
        String baseUrl = MapState.getInstance().getBaseUrl();
        String url = baseUrl + "/promote_sale.php?" + "lat=" + point.latitude + "&lng=" + point.longitude + "&day_of_week=" + currentDay;
        Request request = new Request.Builder().url(url).build();

        OkHttpClient httpClient = MapState.getInstance().getHttpClient();
        // enqueue runs the call off the calling thread and reports to callback, which can judge
        // the reply with isSuccessfulResponse.
        httpClient.newCall(request).enqueue(callback);
    }

    public static void saveSaleLocation(Context context, LatLng point, Note data, String key) {
        SharedPreferences prefs = context.getSharedPreferences("billing", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key + "_saledata", data.toJson());

        // The cast truncates toward zero, so digits past the sixth decimal are lost: 37.77491234
        // is stored as 37774912.
        long latMicro = (long) (point.latitude * 1E6);
        long lngMicro = (long) (point.longitude * 1E6);
        editor.putLong(key + "_lat", latMicro);
        editor.putLong(key + "_lng", lngMicro);
        // apply writes to disk asynchronously, but an immediate read through the same preferences
        // already sees the new values.
        editor.apply();
    }
}
