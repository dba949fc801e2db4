package com.google.android.gms.analytics;

import java.util.Map;

/** Stand-in for the Google Analytics v4 tracker: there is no analytics server here, so it sends and keeps nothing. */
public class Tracker {
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
