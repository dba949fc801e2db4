/*
 * Holds one sale report's text, contact details, date range and file metadata, and turns it into
 * JSON. The constructor passes both dates through SaleDateUtil. updateFrom copies the editable
 * fields from another report, activeFileMeta filters the stored file list, and toJson builds the
 * payload with the dates converted again.
 */
package app.sales;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.SaleDateUtil;

public class SaleReport {
    /**
     * Not set by the constructor.
     */
    public int rowId;

    public String address;

    public String sellerName;

    public String contactPhone;

    public String title;

    public String description;

    public String time;

    public long minDate;
    public long maxDate;

    public String email;

    public String uuid;

    public long modifiedAt;

    /**
     * JSON array text, parsed on demand by activeFileMeta and toJson.
     */
    public String fileMeta;

    public String note;

    public SaleReport(String address, String sellerName, String contactPhone, String title, String description, String time, long minDate, long maxDate, String email, String uuid, String fileMeta, long modifiedAt, String note) {
        this.address = address;
        this.sellerName = sellerName;
        this.contactPhone = contactPhone;
        this.title = title;
        this.description = description;
        this.time = time;
        this.email = email;
        this.uuid = uuid;
        this.fileMeta = fileMeta;
        this.modifiedAt = modifiedAt;

        this.minDate = SaleDateUtil.getStartOfDay(minDate);
        this.maxDate = SaleDateUtil.getEveningTimestamp(maxDate);

        this.note = note;
    }

    public void updateFrom(SaleReport that) {
        // Address, seller, phone, email, uuid, rowId, modifiedAt and note stay unchanged.
        this.title = that.title;
        this.description = that.description;
        this.time = that.time;
        this.minDate = that.minDate;
        this.maxDate = that.maxDate;
        this.fileMeta = that.fileMeta;
    }

    // file entries whose progress is 0 are left out
    public JSONArray activeFileMeta() {
        JSONArray all;

        // Text that is not a valid JSON array gives an empty array instead of an exception.
        try {
            all = new JSONArray(fileMeta);
        } catch(JSONException err) {
            all = new JSONArray();
        }

        // Walking from the end keeps the indexes of entries not yet visited stable when one is
        // removed.
        for(int i = all.length() - 1; i >= 0; i--) {
            JSONObject obj = all.optJSONObject(i);

            // An entry without an integer progress makes getInt throw. The exception is swallowed,
            // so that entry is kept.
            try {
                if(obj.getInt("progress") == 0) {
                    all.remove(i);
                }
            } catch(JSONException err) { }
        }
        return all;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("address", address);
            json.put("title", title);
            json.put("description", description);
            json.put("time", time);

            json.put("mindate", SaleDateUtil.getMorningTimestamp(minDate));
            json.put("maxdate", SaleDateUtil.getMorningTimestamp(maxDate));
            json.put("email", email);
            json.put("uuid", uuid);
            json.put("platform", "android");
            // Invalid fileMeta text throws here, and the whole method then returns null, so
            // callers must check the result.
            json.put("fileMeta", new JSONArray(fileMeta));
        } catch(JSONException err) {
            json = null;
        }
        return json;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
