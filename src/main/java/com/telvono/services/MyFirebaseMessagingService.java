/*
 * Turns Firebase data messages into SalesUpdateEvents on the default EventBus and forwards new FCM
 * tokens to ServerSync. A message with a "route" key posts code 1, the route value and a one-day
 * list taken from "day_of_week". A "spreadsheet" message parses "dowArray" into days, syncs its
 * "entry" JSON through ServerSync, and posts code 2 or 3 depending on the result. Any parsing or
 * sync error is swallowed, and no event is posted.
 */
package com.telvono.services;

import app.analytics.ServerSync;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.events.SalesUpdateEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            if (remoteMessage.getData().size() > 0) {
                if (remoteMessage.getData().containsKey("route")) {
                    String refresh = remoteMessage.getData().get("route");
                    String dayOfWeek = remoteMessage.getData().get("day_of_week");
                    // A missing or non-numeric day_of_week throws here; the outer catch drops the
                    // message without posting.
                    int day = Integer.valueOf(dayOfWeek);
                    List<Integer> days = new ArrayList<>();
                    days.add(day);
                    EventBus.getDefault().post(new SalesUpdateEvent(1, refresh, days));
                } else if (remoteMessage.getData().containsKey("spreadsheet")) {
                    String dowArrayString = remoteMessage.getData().get("dowArray");
                    try {
                        // For example, "[1,3]" gives days [1,3], while a non-integer element
                        // throws JSONException and nothing is posted.
                        JSONArray jsonArray = new JSONArray(dowArrayString);
                        List<Integer> days = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            days.add(jsonArray.getInt(i));
                        }
                        if (remoteMessage.getData().containsKey("spreadsheet")) {
                            postEntryUpdate(remoteMessage.getData().get("entry"), days);
                        }
                    } catch (NumberFormatException | JSONException e) {

                    }
                }
            }
        } catch (Exception e){

        }
    }

    @Override
    public void onNewToken(String token) {
        saveToken(token);

    }
    private void saveToken(String token){
        ServerSync.getInstance().saveFcmToken(token);
    }

    private void postEntryUpdate(String entry,List<Integer> daysOfWeek) {
        try {
            // A null or non-object entry throws, and the catch below leaves the update unposted.
            JSONObject jsonSpreadsheetData = new JSONObject(entry);
            JSONArray array = new JSONArray();
            array.put(jsonSpreadsheetData);

            // The result is compared with the array length of 1: a return of 1 maps to code 2, and
            // anything else, such as 0, maps to code 3.
            int resultCode = ServerSync.getInstance().syncSpreadsheetRows(array);
            if (resultCode == array.length()) {
                resultCode = 2;
            }else{
                resultCode = 3;
            }
            EventBus.getDefault().post(new SalesUpdateEvent(resultCode,entry,daysOfWeek));

        } catch (Exception e) {

        }
    }
}
