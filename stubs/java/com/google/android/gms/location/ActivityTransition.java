/*
 * Pairs an activity type with ENTER (0) or EXIT (1); build throws IllegalStateException while
 * either is still -1.
 */
package com.google.android.gms.location;

/** Stand-in for Google Play services' ActivityTransition: an activity type with enter or exit. */
public class ActivityTransition {
    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private final int activityType;
    private final int transitionType;

    ActivityTransition(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public static class Builder {
        private int activityType = -1;
        private int transitionType = -1;

        public Builder setActivityType(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setActivityTransition(int transition) {
            this.transitionType = transition;
            return this;
        }

        public ActivityTransition build() {
            if (activityType == -1 || transitionType == -1) {
                throw new IllegalStateException("Activity type and transition type must be set.");
            }
            return new ActivityTransition(activityType, transitionType);
        }
    }
}
