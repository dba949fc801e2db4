/*
 * A plain sale row holding text, color, a date range, a schedule and micro-degree coordinates,
 * with conversions in both directions. One constructor takes every field; the other copies from a
 * Note and gives the record a fresh random uuid. toJson exports degrees and a color name. toSale
 * builds a loading SaleListing whose description ends with formatted date text. copyFrom
 * overwrites the editable fields from another record.
 */
package app.sales;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.MicroGeoPoint;
import app.analytics.SaleDateUtil;
import app.ui.MapState;
import app.ui.Note;
import app.ui.SaleListing;

public class SaleRecord {

    public int uid;
    public String address;
    public String title;
    public String description;
    public String notes;
    public int color;
    public String schedule;
    public String time;
    public long startDate;
    public long endDate;
    /**
     * lat and lng are micro-degrees; toJson divides them by 1,000,000.
     */
    public int lat;
    public int lng;
    public String uuid;
    public int dayIndex;

    public SaleRecord(String address, String title, String description, String notes, int color, long startDate, long endDate, String time, String schedule, int lat, int lng, String uuid, int dayIndex) {
        this.address = address;
        this.title = title;
        this.description = description;
        this.notes = notes;
        this.color = color;
        this.schedule = schedule;
        this.time = time;
        this.startDate = startDate;
        this.endDate = endDate;
        this.lat = lat;
        this.lng = lng;
        this.uuid = uuid;
        this.dayIndex = dayIndex;
    }

    /**
     * Leaves dayIndex and uid at their default of 0.
     */
    public SaleRecord(Note note, int lat, int lng, String time, String schedule, long minDate, long maxDate) {
        this.address = note.address;
        this.title = note.title;
        this.description = SaleDateUtil.beforeSeparator(note.description);
        this.notes = note.notes;
        this.color = note.color;
        this.time = time;
        this.schedule = schedule;
        this.startDate = minDate;
        this.endDate = maxDate;
        this.lat = lat;
        this.lng = lng;
        this.uuid = UUID.randomUUID().toString();
        // A listingError of exactly "inaccurate" prefixes the address with a warning sign.
        if (note.listingError != null && note.listingError.equals("inaccurate")) {
            this.address = "\u26a0 " + note.address;
        }
    }

    public JSONObject toJson() {
        JSONObject obj = null;
        double saleLat = lat / 1000000.0d;
        double saleLng = lng / 1000000.0d;
        // The color int is exported as its lower-cased name from MapState.
        String saleColor = MapState.colorName(color).toLowerCase();
        obj = new JSONObject();
        try {
            obj.put("address", this.address);
            obj.put("lat", saleLat);
            obj.put("lng", saleLng);
            obj.put("title", this.title);
            obj.put("description", SaleDateUtil.beforeSeparator(this.description));
            obj.put("notes", this.notes);
            obj.put("time", this.time);
            obj.put("date", this.startDate);
            obj.put("edate", this.endDate);
            obj.put("color", saleColor);
            obj.put("uuid", this.uuid);
        } catch (JSONException e) {
            // Any put failure makes the whole export null rather than a partial object.
            return null;
        }
        return obj;
    }


    public SaleListing toSale(long userDateMillis) {
        // The link carries the raw micro-degree integers, not decimal degrees.
        String url = "https://listings.example/spreadsheetlisting.html?lat=" + this.lat + "&lng=" + this.lng;
        MicroGeoPoint point = new MicroGeoPoint(this.lat, this.lng);
        SaleListing sale = new SaleListing(point, this.title, this.description, url);
        sale.data.address = this.address;
        sale.data.color = this.color;
        // timestamp takes the passed value, not startDate.
        sale.data.timestamp = userDateMillis;
        sale.data.notes = this.notes;
        sale.isLoading = true;
        // This mutates the record: the listing is built from the full description first, and only
        // then is this record's own description cut at the separator.
        this.description = SaleDateUtil.beforeSeparator(this.description);
        String all = SaleDateUtil.formatDateTimeText(this.startDate, this.endDate, this.time, this.schedule);
        // The date and time text is appended, then the combined description is trimmed.
        sale.data.description += all;
        sale.data.description = sale.data.description.trim();
        return sale;
    }

    /**
     * uid, uuid and schedule are not copied, so the target keeps its identity and schedule.
     */
    public void copyFrom(SaleRecord record) {
        this.title = record.title;
        this.description = record.description;
        this.address = record.address;
        this.notes = record.notes;
        this.time = record.time;
        this.color = record.color;
        this.startDate = record.startDate;
        this.endDate = record.endDate;
        this.dayIndex = record.dayIndex;
        this.lat = record.lat;
        this.lng = record.lng;
    }
}
