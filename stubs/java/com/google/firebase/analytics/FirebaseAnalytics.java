package com.google.firebase.analytics;

// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): sends nothing; keeps
// the events logged and the user properties set in memory, where a test can read them.

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    /** One logged event: its name and a copy of its parameters. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;

    private final List<LoggedEvent> events = new ArrayList<>();
    private final Map<String, String> userProperties = new LinkedHashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
    }

    /** A null value removes the property, as in the real API. */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null)
            userProperties.remove(name);
        else
            userProperties.put(name, value);
    }

    /** Test hook: the events logged so far, oldest first. */
    public synchronized List<LoggedEvent> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Test hook: the user properties set so far. */
    public synchronized Map<String, String> getUserProperties() {
        return new LinkedHashMap<>(userProperties);
    }

    /** Test hook: forgets every event and user property. */
    public synchronized void clear() {
        events.clear();
        userProperties.clear();
    }
}
