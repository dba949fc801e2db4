package app.events;

import app.sales.CrowdSale;

/** A crowd-source visit picked in the visit history; the map centres on it. */
public class VisitSelectedEvent {
    public final CrowdSale visit;

    public VisitSelectedEvent(CrowdSale visit) {
        this.visit = visit;
    }
}
