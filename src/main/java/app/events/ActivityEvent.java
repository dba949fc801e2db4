package app.events;

/**
 * An activity-recognition change: the detected activity type (DetectedActivity constants, e.g. 0 in
 * vehicle, 3 still) and the transition type (0 enter, 1 exit), or -1 for a plain recognition result.
 */
public class ActivityEvent {
    public final int activityType;
    public final int transitionType;

    public ActivityEvent(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }
}
