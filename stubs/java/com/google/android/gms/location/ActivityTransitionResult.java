/*
 * Carries the detected events in a read-only copy; the typed list written by writeToParcel and
 * read back with ActivityTransitionEvent.CREATOR must stay paired.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play services' ActivityTransitionResult: the transitions the host detected,
 * delivered in the extra "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT" of
 * the registered PendingIntent's intent. A test plays the host:
 * {@code intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT",
 * new ActivityTransitionResult(events))}, then sends the PendingIntent with it.
 */
public class ActivityTransitionResult implements Parcelable {
    private static final String EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT";

    private final List<ActivityTransitionEvent> transitionEvents;

    public ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
        this.transitionEvents = Collections.unmodifiableList(new ArrayList<>(transitionEvents));
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityTransitionResult) intent.getParcelableExtra(EXTRA) : null;
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return transitionEvents;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(transitionEvents);
    }

    public static final Creator<ActivityTransitionResult> CREATOR = new Creator<ActivityTransitionResult>() {
        @Override
        public ActivityTransitionResult createFromParcel(Parcel in) {
            return new ActivityTransitionResult(in.createTypedArrayList(ActivityTransitionEvent.CREATOR));
        }

        @Override
        public ActivityTransitionResult[] newArray(int size) {
            return new ActivityTransitionResult[size];
        }
    };
}
