/*
 * Holds one crowd-sourced yard-sale sighting and converts it between forms: fromJson builds one
 * from a server object, toJson writes a subset back, toMarker turns it into a hidden SaleListing
 * for the map, and toString builds a display label. Each position is kept both as double degrees
 * and as integer millionths of a degree (latE6, lngE6). flags and state carry the review status
 * that fromJson sets and that toMarker and toString read.
 */
package app.sales;

import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.MicroGeoPoint;
import network.Endpoints;
import app.ui.SaleListing;

public class CrowdSale {
    public String address;
    public boolean fromCommunity;
    public int recordId;
    /**
     * Seconds since the epoch; toString multiplies it by 1000 before formatting.
     */
    public long timestamp;
    public boolean ownedByUser;
    /**
     * Status bits set by fromJson, 128 for unpublished and 256 for a reported problem; any value
     * above zero forces the marker color to 0 and is appended to toString.
     */
    public int flags;
    /**
     * Millionths of a degree; the shorter constructor and fromJson derive these by truncating
     * degrees times 1,000,000, so 1.5 becomes 1500000 and -0.25 becomes -250000.
     */
    public Integer lngE6;
    public Integer latE6;
    public String state;
    public double latitude;
    public double longitude;
    public long duration;
    public boolean promoted;

    public CrowdSale(double latitude, double longitude, long timestamp, long duration, String address, int flags, boolean ownedByUser, boolean fromCommunity, String state, boolean promoted, Integer latE6, Integer lngE6) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.duration = duration;
        this.address = address;
        this.flags = flags;
        this.ownedByUser = ownedByUser;
        this.fromCommunity = fromCommunity;
        this.state = state;
        this.promoted = promoted;
        this.latE6 = latE6;
        this.lngE6 = lngE6;
    }

    /**
     * Defaults for a locally created sale: not owned, not from the community and not promoted,
     * with the micro-degree fields derived from the doubles.
     */
    public CrowdSale(double latitude, double longitude, long timestamp, long duration, String address, int flags, String state) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
        this.duration = duration;
        this.address = address;
        this.flags = flags;
        this.ownedByUser = false;
        this.fromCommunity = false;
        this.state = state;
        this.promoted = false;
        this.latE6 = Integer.valueOf((int) (latitude * 1000000.0d));
        this.lngE6 = Integer.valueOf((int) (longitude * 1000000.0d));
    }

    /**
     * Requires the keys lat, lng, timestamp, address and state; a missing key throws
     * JSONException. Duration starts at -1, fromCommunity at true and state at "unknown".
     */
    public static CrowdSale fromJson(JSONObject json) throws JSONException {
        double lat = json.getDouble("lat");
        double lng = json.getDouble("lng");
        long timestamp = json.getLong("timestamp");
        String address = json.getString("address");
        CrowdSale crowdSale = new CrowdSale(lat, lng, timestamp, -1, address, 0, false, true, "unknown", false, Integer.valueOf((int) (1000000.0d * lat)), Integer.valueOf((int) (1000000.0d * lng)));
        // Server states map as follows: unpublished keeps its name and sets flags to 128,
        // reported_problem becomes "reported error" with flags 256, and valid becomes "published";
        // any other value leaves state "unknown" and flags 0.
        String state = json.getString("state");
        if (state.equals("unpublished")) {
            crowdSale.flags = 128;
            crowdSale.state = "unpublished";
        } else if (state.equals("reported_problem")) {
            crowdSale.flags = 256;
            crowdSale.state = "reported error";
        } else if (state.equals("valid")) {
            crowdSale.state = "published";
        }
        return crowdSale;
    }

    /**
     * The link URL carries the position in micro-degrees from MicroGeoPoint as lat and lng query
     * parameters. The returned marker is always hidden.
     */
    public SaleListing toMarker() {
        String title = "Possible Yard Sale (Crowd Source)";
        String notes = "There may be a yard sale near this address. Look for signs and do not approach a residence unless clearly designated as having a yard sale.";
        MicroGeoPoint location = new MicroGeoPoint(this.latitude, this.longitude);
        SaleListing marker = new SaleListing(location, title, notes, Endpoints.CROWD_SALE_URL + "?lat=" + location.getLatMicro() + "&lng=" + location.getLngMicro());
        marker.data.address = this.address;
        marker.data.timestamp = this.timestamp;
        marker.data.listingError = "inaccurate";
        // Community sightings are shown in magenta and others use color 0; flags above zero force
        // 0 whatever the source.
        if (this.fromCommunity) {
            marker.data.color = Color.MAGENTA;
        } else {
            marker.data.color = 0;
        }
        if (this.flags > 0) {
            marker.data.listingError = "inaccurate";
            marker.data.color = 0;
        }
        marker.isHidden = true;
        return marker;
    }

    /**
     * Writes only position, timestamp, duration and address; flags, state, ownership and promotion
     * are not included.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("lat", this.latitude);
        data.put("lng", this.longitude);
        data.put("timestamp", this.timestamp);
        data.put("duration", this.duration);
        data.put("address", this.address);
        return data;
    }

    @Override
    public String toString() {
        String shared;
        String stateLabel;
        // timestamp is in seconds, so it is scaled to milliseconds; the pattern gives the hour,
        // minute, AM/PM, weekday and month/day in US English.
        String dateString = new SimpleDateFormat("h:mm a EEE M/d", Locale.US).format(new Date(this.timestamp * 1000));
        if (this.fromCommunity) {
            shared = "From the community";
        } else {
            shared = "From somewhere";
        }
        // Ownership replaces the source line with "Contributed by you" and adds "(shared)" only
        // when state is "published", or "(analyzing)" otherwise; sales that are not owned get an
        // empty label.
        if (this.ownedByUser) {
            if (this.state.equals("published")) {
                stateLabel = "(shared)";
            } else {
                stateLabel = "(analyzing)";
            }
            shared = "Contributed by you";
        } else {
            stateLabel = "";
        }
        String title = "";
        // A null address, or one containing "Unknown", falls back to the raw coordinates for the
        // first line.
        if (this.address == null || this.address.contains("Unknown")) {
            title = this.latitude + ", " + this.longitude + "\n" + shared + " at " + dateString + "\n" + stateLabel;
        } else {
            title = this.address + "\n" + shared + " at " + dateString + "\n" + stateLabel;
        }
        // Flags above zero are appended after a space, for example "... 128" for an unpublished
        // sale.
        return this.flags > 0 ? title + " " + this.flags : title;
    }
}
