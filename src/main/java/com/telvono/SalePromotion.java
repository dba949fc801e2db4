package com.telvono;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import app.ui.MapState;
import app.ui.Note;

import ga.b0_2;
import ga.f_2;
import ga.w_2;
import ga.z_2;

abstract class SalePromotion {

    /**
     * True only when E() equals "OK" and the text from c().o() parses to a positive integer. A
     * missing or non-numeric body counts as 0.
     */
    public static boolean isSuccessfulResponse(b0_2 response) {
        int count = 0;
        if (response.c() != null) {
            try {
                count = Integer.parseInt(response.c().o());
            } catch (Exception e) {
                // count remains 0
            }
        }
        return response.E().equals("OK") && count > 0;
    }

    /**
     * Reads the micro-degree values written by saveSaleLocation. A key never saved reads as 0, so
     * the point (0, 0) is promoted.
     */
    public static void promoteSavedSale(Context context, String key, f_2 callback) {
        SharedPreferences prefs = context.getSharedPreferences("billing", 0);
        long latMicro = prefs.getLong(key + "_lat", 0);
        long lngMicro = prefs.getLong(key + "_lng", 0);
        double lat = latMicro / 1E6;
        double lng = lngMicro / 1E6;
        promotePoint(new LatLng(lat, lng), callback);
    }

    public static void promotePoint(LatLng point, f_2 callback) {
        int currentDay = MapState.getInstance().getDay();
        String baseUrl = MapState.getInstance().getBaseUrl();
        // Sends the current day from MapState along with the point.
        String url = baseUrl + "/promote_sale.php?" + "lat=" + point.latitude + "&lng=" + point.longitude + "&day_of_week=" + currentDay;
        z_2 request = new z_2.a_2().i(url).a();

        w_2 httpClient = MapState.getInstance().getHttpClient();
        httpClient.a(request).n(callback);
    }

    public static void saveSaleLocation(Context context, LatLng point, Note data, String key) {
        SharedPreferences prefs = context.getSharedPreferences("billing", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key + "_saledata", data.toJson());

        // Stored as micro-degrees, truncated toward zero. For example, 47.25 is stored as
        // 47,250,000 and read back as 47.25.
        long latMicro = (long) (point.latitude * 1E6);
        long lngMicro = (long) (point.longitude * 1E6);
        editor.putLong(key + "_lat", latMicro);
        editor.putLong(key + "_lng", lngMicro);
        editor.apply();
    }
}
