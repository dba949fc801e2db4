package app.events;

import app.analytics.MicroGeoPoint;

/**
 * A sale picked outside the map: by its location (sales list), by its position in the route
 * list, or by its id (sale details). Only one of the three is set.
 */
public class SaleSelectedEvent {
    public final MicroGeoPoint point;
    public final int position;
    public final String saleId;

    public SaleSelectedEvent(MicroGeoPoint point) {
        this.point = point;
        this.position = -1;
        this.saleId = null;
    }

    public SaleSelectedEvent(int position) {
        this.point = null;
        this.position = position;
        this.saleId = null;
    }

    public SaleSelectedEvent(String saleId) {
        this.point = null;
        this.position = -1;
        this.saleId = saleId;
    }
}
