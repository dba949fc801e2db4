/*
 * Copies the transitions into a read-only list that only toString reads.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for Google Play services' ActivityTransitionRequest: the transitions asked for. */
public class ActivityTransitionRequest {
    private final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = Collections.unmodifiableList(new ArrayList<>(transitions));
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("ActivityTransitionRequest [");
        for (ActivityTransition t : transitions) {
            b.append(' ').append(t.getActivityType()).append('/').append(t.getTransitionType());
        }
        return b.append(" ]").toString();
    }
}
