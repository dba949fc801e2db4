package app.events;

import java.util.List;

/**
 * A pushed sync nudge: code 1 = the route changed (payload = the route), 2 = a spreadsheet entry
 * was synced, 3 = a spreadsheet entry did not sync fully (payload = the entry); days = the weekdays
 * (0 = Sunday) it concerns.
 */
public class SalesUpdateEvent {
    public final int code;
    public final String payload;
    public final List<Integer> days;

    public SalesUpdateEvent(int code, String payload, List<Integer> days) {
        this.code = code;
        this.payload = payload;
        this.days = days;
    }
}
