package app.events;

/** Crowd-source detection started (true) or stopped (false) tracking the user's trips. */
public class TrackingStateEvent {
    public final boolean tracking;

    public TrackingStateEvent(boolean tracking) {
        this.tracking = tracking;
    }
}
