/*
 * One route stop, holding raw coordinates and sale data plus a SaleListing at the same point that
 * nearness checks and claiming use.
 */
package app.sales;

import app.analytics.MicroGeoPoint;
import app.ui.MapState;
import app.ui.Note;
import app.ui.SaleListing;

class RouteStop {
    double lat, lng;
    Note saleData;
    SaleListing sale;

    public RouteStop(double lat, double lng, Note data) {
        this.lat = lat;
        this.lng = lng;
        this.saleData = data;
        // Truncates to whole micro-degrees: 47.6062095 gives 47,606,209.
        MicroGeoPoint point = new MicroGeoPoint((int)(lat * 1000000), (int)(lng * 1000000));
        sale = new SaleListing(data, point);
    }

    public MicroGeoPoint getLatLng() {
        return sale.getLocation();
    }

    public boolean claimIfNear(double latitude, double longitude) {
        MicroGeoPoint position = new MicroGeoPoint(latitude, longitude);
        double distance = position.distanceTo( sale.location );
        // Claims at most once: a sale already done returns false. Otherwise the sale is marked
        // done, saved for the current day at its route position and recorded as visited.
        if (distance<150.0) {
            if (!sale.data.markedDone) {
                sale.data.markedDone = true;
                MarkerDatabase.getInstance().saveForDay(sale, MapState.getInstance().getDay(), sale.data.syncState);
                SaleHistory.markVisited(sale);
                return true;
            }
        }
        return false;
    }
}
