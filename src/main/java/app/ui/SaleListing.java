/*
 * Holds one sale listing: a Note with its text, link and flags, plus a MicroGeoPoint position kept
 * in integer micro-degrees. A listing is built from separate strings, from an existing Note, or
 * from a server JSON object whose keys are copied into the Note. In the JSON case the photo media
 * is parsed in a second step, so bad media never drops the listing. updateFrom merges fresher
 * server data into a listing already shown, and when the incoming error type mentions deletion it
 * retitles the listing and saves it to the marker database for the current day. clone builds a new
 * listing through the five-argument constructor.
 */
package app.ui;

import app.analytics.MicroGeoPoint;
import app.map.MapSource;
import app.sales.MarkerDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleListing {
    private final String TAG = SaleListing.class.getSimpleName();
    public MicroGeoPoint location = null;
    public Note data = new Note();  // Contents of the listing.
    public boolean isDirty = false;
    public boolean isLoading = false;
    public boolean isHidden = false;
    public double maxDistance = 10000;
    public MapSource mapSource = null;

    public MicroGeoPoint getLocation() { return location; }

    public SaleListing(MicroGeoPoint location, String title, String description, String address, String url) {
        this.data.title = title;
        // Server text marks line breaks as <br/>; they become newlines for display.
        this.data.description = description.replace("<br/>", "\n");
        this.data.address = address;
        this.data.url = url.replaceAll("\\/d\\/[\\da-zA-Z-]+\\/", "/");
        this.data.url = this.data.url.replace("http:", "https:");
        this.location = location;
        // An empty title falls back to the address so the listing still shows a name.
        if (this.data.title.equals(""))
            this.data.title = this.data.address;
    }

    public SaleListing(MicroGeoPoint location, String title, String description, String url) {
        this.data.address = "";
        this.data.title = title;
        this.data.description = description.replace("<br/>", "\n");
        this.data.url = url.replaceAll("\\/d\\/[\\da-zA-Z-]+\\/", "/");
        this.data.url = this.data.url.replace("http:", "https:");
        this.location = location;
        // The address was just set to empty here, so an empty title stays empty.
        if (this.data.title.equals(""))
            this.data.title = this.data.address;
    }

    /**
     * The given Note is kept by reference, so changes made through either holder are seen by both.
     */
    public SaleListing(Note data, MicroGeoPoint location) {
        this.data = data;
        this.location = location;
        if (this.data.title.equals(""))
            this.data.title = this.data.address;
    }

    public SaleListing(org.json.JSONObject jsonObject) {
        String title = null;
        String desc = null;
        String address = null;
        String url = null;
        long time = 100000;
        double lat = 0, lng = 0;
        String listingError;
        String mediaSrc = null;
        ArrayList<String> media = null;
        String id = null;
        int rating = 0;
        int communityRating = 0;
        boolean promoted = false;
        // If any required key below is missing or has the wrong type, the catch returns at once:
        // Note fields already assigned keep their values, and rating, promotion, error type and
        // media are never set.
        try {
            id = jsonObject.getString("id");
            // Backslashes are removed from title and description, and an empty title becomes Sale
            // rather than the address used by the other constructors.
            title = jsonObject.getString("title").replace("\\", "");
            if (title.isEmpty())
                title = "Sale";
            desc = jsonObject.getString("description").replace("\\", "");
            desc = desc.replace("<br/>", "\n");
            address = jsonObject.getString("address");
            // Without an href the link is built from the listing id; an href, when present,
            // replaces it after the same /d/ stripping and https upgrade used by the other
            // constructors.
            url = "https://listings.example/userlisting.html?id=" + id;
            if (jsonObject.has("href")) {
                url = jsonObject.getString("href").replaceAll("\\/d\\/[\\da-zA-Z-]+\\/", "/");
                url = url.replace("http:", "https:");
            }
            // The time comes from date when present, otherwise from timestamp; if neither exists
            // getLong throws and the constructor returns.
            time = jsonObject.has("date") ? jsonObject.getLong("date") : jsonObject.getLong("timestamp");
            if (jsonObject.has("latitude")) {
                lat = jsonObject.getDouble("latitude");
                lng = jsonObject.getDouble("longitude");
            } else {
                lat = jsonObject.getDouble("lat");
                lng = jsonObject.getDouble("lng");
            }
            // Degrees become micro-degrees by scaling and truncating, e.g. 37.4219999 gives
            // 37421999; coordinates come from latitude/longitude, else from lat/lng.
            this.location = new MicroGeoPoint((int)(lat * 1e6), (int)(lng * 1e6));
            this.data.title = title;
            this.data.description = desc;
            this.data.address = address;
            this.data.url = url;
            this.data.timestamp = time;
            this.data.noteId = id;
            rating = jsonObject.getInt("rating");
            communityRating = jsonObject.getInt("num_of_ratings");
            promoted = jsonObject.getInt("is_promoted") == 1;
            // When error_type is absent the stored value is the string null, not a Java null.
            listingError = "null";
            if (jsonObject.has("error_type")) {
                listingError = jsonObject.getString("error_type");
            }
        }
        catch(org.json.JSONException e)
        {
            return;
        }
        try {
            // Media is a JSON object encoded inside a string; a missing or empty string leaves
            // both tags and source null.
            if (jsonObject.has("media")) {
                // Parse photo urls.
                if (!(mediaSrc = jsonObject.getString("media")).isEmpty()) {
                    JSONObject mediaJson = new JSONObject(mediaSrc);
                    media = new ArrayList<String>();
                    String baseUrl = "";
                    // A dir key builds the base from the fixed bucket path, otherwise baseUrl is
                    // used as given; with neither, no file names are read and tags ends up an
                    // empty list.
                    if (mediaJson.has("dir")) {
                        baseUrl = "https://s3.us-east-2.amazonaws.com/listings.example/"+mediaJson.getString("dir");
                    }
                    else if (mediaJson.has("baseUrl")) {
                        baseUrl = mediaJson.getString("baseUrl");
                    }
                    if (!baseUrl.isEmpty()) {
                        JSONArray filesJSON = mediaJson.getJSONArray("media");
                        for (int i = 0; i < filesJSON.length(); ++i) {
                            media.add(baseUrl + "/" + filesJSON.getString(i));
                        }
                    }
                    // The source keeps listingUrl from the media object, or null when it has none.
                    if (mediaJson.has("listingUrl")) {
                        mediaSrc = mediaJson.getString("listingUrl");
                    }
                    else {
                        mediaSrc = null;
                    }
                }
                else {
                    mediaSrc = null;
                }
            }
        }
        catch (Exception e) {
            // Media is optional; keep the rest of the listing.
            mediaSrc = null;
        }
        // Reached only when the required keys parsed; a media failure partway leaves source null
        // but keeps any photo urls already added.
        this.data.listingError = listingError;
        this.data.promoted = promoted;
        this.data.rating = rating;
        this.data.ratingCount = communityRating;
        this.data.tags = media;
        this.data.source = mediaSrc;
    }

    /**
     * Copies the server-side fields onto this listing; title, url, timestamp and color are left
     * alone unless the incoming listing reports a deletion.
     */
    public void updateFrom(SaleListing listing) {
        this.data.address = listing.data.address;
        this.data.description = listing.data.description;
        this.data.listingError = listing.data.listingError;
        this.data.rating = listing.data.rating;
        this.data.ratingCount = listing.data.ratingCount;
        this.data.noteId = listing.data.noteId;
        // The position is replaced only when the incoming latitude is more than 2 micro-degrees
        // from zero, so a zero latitude keeps the current point.
        if (Math.abs(listing.location.getLatMicro()) > 2) {
            this.location = listing.location;
        }
        // The deleted listing is retitled and recolored before saving, so the saved record carries
        // those changes as well as the fields just copied.
        if (listing.data.listingError != null && listing.data.listingError.contains("deleted")) {
            this.data.title = "Sale Canceled!";
            this.data.color = 0;
            MarkerDatabase markerDb = MarkerDatabase.getInstance();
            markerDb.saveForDay(this, MapState.getInstance().getDay(), this.data.syncState);
        }
    }

    public boolean isPromoted() {
        return data.promoted;
    }

    @Override
    public SaleListing clone() {
        // The constructor reapplies the <br/> and url rewriting to values already rewritten;
        // rating, ratingCount, noteId and source are not carried over.
        SaleListing copy = new SaleListing(location, data.title, data.description, data.address, data.url);
        copy.data.timestamp = data.timestamp;
        copy.data.syncState = data.syncState;
        copy.data.listingError = data.listingError;
        copy.data.createdByMe = data.createdByMe;
        copy.data.color = data.color;
        copy.data.promoted = data.promoted;
        copy.data.viewed = data.viewed;
        copy.data.markedDone = data.markedDone;
        // The tags list is shared between the two listings rather than copied.
        copy.data.tags = data.tags;
        return copy;
    }
}
