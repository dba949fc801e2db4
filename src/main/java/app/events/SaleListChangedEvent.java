package app.events;

/** Posted when the selected day changes, so the map and lists reload their sales. */
public class SaleListChangedEvent {
}
