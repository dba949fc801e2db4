package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (FCM is an outside service): a pushed
 * message's data payload, which the stand-in FirebaseMessagingService makes from a pushed intent's extras.
 */
public final class RemoteMessage {
    private final Map<String, String> data;

    /** A message from a pushed intent's extras: every String extra except FCM's own keys. */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> found = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    found.put(key, (String) value);
                }
            }
        }
        this.data = Collections.unmodifiableMap(found);
    }

    public Map<String, String> getData() {
        return data;
    }
}
