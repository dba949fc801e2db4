/*
 * Keeps local route and sale records in step with a remote server through JSON POSTs, and manages
 * the auth values those requests carry. The constructor builds a Google sign-in client, loads a
 * cached Google token from shared preferences and asks Firebase Installations for an id. When that
 * id arrives, onAuthReady may start a background post of the push token. Most requests start from
 * buildRequestBody, which adds the Google, server and push tokens and the installation id, then
 * add route or record data and block on OkHttp's execute. fetchRoutes pulls a day's routes, stores
 * the returned server token and merges spreadsheet rows into the local repository, while the push,
 * share and delete calls send local state up. A "has_sent_fcm" preference flag, read and written
 * by onAuthReady, updateServerToken, postFcmToken, onFcmTokenResult and signOut, records whether
 * push-token registration has been started or done.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telvono.R;
import com.telvono.utilities.GlobalAppClass;

import app.sales.MarkerDatabase;
import app.sales.SaleRecord;
import app.sales.SaleRepository;
import app.ui.MapState;
import app.ui.Note;
import app.ui.SaleListing;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ServerSync talks to the api server holding spreadsheet, route and auth data.
 * All HTTP calls are synchronous and must be made from a worker thread.
 */

public class ServerSync {
    /**
     * Set once when the class loads, from the base URL MapState reports at that moment; the
     * spreadsheet, token and profile endpoints below read the base URL again on each call.
     */
    private static final String syncUrl = MapState.getInstance().getBaseUrl() + "/sync_routev2.php";
    /**
     * Media type used for every POST body built in this class.
     */
    final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    private final int mode;
    private final OkHttpClient httpClient;
    private final GoogleSignInClient signInClient;
    /**
     * In-memory Google ID token: loaded from preferences in the constructor and replaced by
     * setGoogleToken; hasGoogleToken only tests it for null.
     */
    private String googleToken;
    /**
     * In-memory server token; getServerToken falls back to the stored copy when this is null or
     * empty.
     */
    private String serverToken;
    /**
     * Starts as "" so auth fields carry an empty device_id until Firebase Installations reports
     * the id.
     */
    private String installationId = "";
    /**
     * Epoch seconds of the last fetchRoutes attempt, used to throttle it to one call per second.
     */
    private long lastSyncTime;

    /**
     * The installation-id lookup completes asynchronously, so requests built right after
     * construction can still carry an empty device_id; onAuthReady runs only once that lookup
     * succeeds.
     */
    public ServerSync(Context appContext) {
        googleToken = null;
        serverToken = null;
        lastSyncTime = 0;
        httpClient = new OkHttpClient();
        mode = 1;

        // Asking for an ID token with the web client id from resources is what makes the account's
        // getIdToken non-null; onGoogleSignInResult signs out when it is null.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                requestEmail().
                requestProfile().
                requestIdToken(appContext.getString(R.string.default_web_client_id))
                    .build();

        // The sign-in client is kept for startSignIn and for the sign-out in onGoogleSignInResult.
        signInClient = GoogleSignIn.getClient(appContext, gso);
        FirebaseInstallations.getInstance().getId()
            .addOnCompleteListener(this::onInstallationIdResult);

        // The cached Google token comes from the same preferences key that setGoogleToken writes,
        // so a sign-in survives restarts.
        SharedPreferences prefs = GlobalAppClass.getAppContext().getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
        googleToken = prefs.getString("google_token", null);
    }

    /**
     * Turns a routev2 array into listings for one weekday. Entries with a positive id are built
     * straight from their JSON; any other entry is matched to a local record by its micro-degree
     * position and converted with the weekday's start as base time. Entries without a local match,
     * and entries whose timestamp is not newer than one day ago, are dropped.
     */
    private List parseDayRoutes(JSONArray data, int dayOfWeek) throws JSONException {
        long baseTime = MapState.weekdayStartSeconds(dayOfWeek);
        SaleRepository repository = MapState.getInstance().getDatabase().getRepository();
        // Cutoff in epoch seconds. Example: now = 1,000,000,000,000 ms gives (1,000,000,000,000 −
        // 86,400,000) / 1000 = 999,913,600; a listing stamped exactly 999,913,600 is dropped
        // because the test below is strict.
        long expiredCutoff =  (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)) / 1000;
        List<SaleListing> dayRoutes = new ArrayList<SaleListing>();

        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            SaleListing listing = null;
            if (obj.getLong("id") > 0) {
                listing = new SaleListing(obj);
            } else {
                // Degrees are scaled by 1e6 and truncated toward zero to match the repository's
                // integer keys, e.g. 37.7749295 becomes 37774929.
                int lat = (int)(obj.getDouble("lat") *  1E6);
                int lng = (int)(obj.getDouble("lng") * 1E6);
                List<SaleRecord> routes = repository.findForDay(lat, lng);
                if (!routes.isEmpty()) {
                    // Only the first local record found at that position is used.
                    listing = routes.get(0).toSale(baseTime);
                }
            }

            if (listing != null && listing.data.timestamp  > expiredCutoff) {
                dayRoutes.add(listing);
            }
        }

        return dayRoutes;
    }

    /**
     * Returns an object holding only the auth fields, or null when adding them failed.
     */
    private JSONObject buildRequestBody() {
        JSONObject req = new JSONObject();
        return addAuthFields(req);
    }

    /**
     * Fills the given object in place and returns it: server token from memory or preferences, the
     * stored push token or "", the in-memory Google token, the installation id and the platform.
     * On a JSONException it returns null, which every caller checks before sending.
     */
    private JSONObject addAuthFields(JSONObject req) {
        Context ctx = GlobalAppClass.getAppContext();
        SharedPreferences prefs = ctx.getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
        String idToken = getServerToken();
        String fcmToken = prefs.getString("fcm_token", "");
        String googleToken = getGoogleToken();
        try {
            // A null Google token leaves this key out, because org.json's put removes the mapping
            // for a null value; postFcmToken relies on that to detect a missing sign-in.
            req.put("google_token", googleToken);
            req.put("server_token", idToken);
            req.put("fcm_token", fcmToken);

            req.put("device_id", installationId);
            req.put("platform", "android");
        } catch (JSONException e) {
            req = null;
        }
        return req;
    }

    /**
     * Called once the installation id is known. Push-token registration is considered only when a
     * Google token is held, but the signed-in state is reported to AnalyticsTracker either way.
     */
    private void onAuthReady() {
        boolean hasGoogle = hasGoogleToken();
        if ( hasGoogle) {
            Context ctx = GlobalAppClass.getAppContext();
            SharedPreferences prefs = ctx.getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
            // The flag is set before the post thread starts, so a second onAuthReady cannot launch
            // a duplicate post. postFcmToken clears it again when the post fails.
            boolean hasRegisteredFcm = prefs.getBoolean("has_sent_fcm", false);
            if (!hasRegisteredFcm) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("has_sent_fcm", true);
                editor.apply();
                // postFcmToken blocks on the network, so it gets its own thread; when no push
                // token is stored it asks Firebase Messaging for one, and the answer comes back
                // through onFcmTokenResult and saveFcmToken.
                new Thread(this::postFcmToken).start();
            }
        }
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(GlobalAppClass.getAppContext());
        tracker.setSignedIn(hasGoogle);
    }

    /**
     * The first call builds the instance from the application context; later calls return that
     * same instance.
     */
    public static ServerSync getInstance() {
        if (instance == null) {
            instance = new ServerSync(GlobalAppClass.getAppContext());
        }
        return instance;
    }

    private static ServerSync instance = null;

    /**
     * Serializes a listing for the routev2 array. The id written is the caller's localId rather
     * than anything read from the listing, and the coordinates go back to degrees as strings.
     */
    private static JSONObject routeToJson(SaleListing listing, long localId) throws JSONException {
        // At most six decimals with trailing zeros dropped: 37774929 micro-degrees gives
        // "37.774929", and 37500000 gives "37.5".
        DecimalFormat df = new DecimalFormat("#.######");

        Double lat = listing.getLocation().getLatMicro() / 1e6;
        Double lng = listing.getLocation().getLngMicro() / 1e6;

        String description = listing.data.description;
        // A description longer than 200 characters keeps its first 200 plus an ellipsis, 201
        // characters in all.
        if (description.length() > 200) {
            description = description.substring(0, 200) + "\u2026";
        }

        JSONObject obj = new JSONObject();
        obj.put("id", localId);
        obj.put("title", listing.data.title);
        obj.put("description", description);
        obj.put("address", listing.data.address);
        obj.put("color", listing.data.color);
        obj.put("timestamp", listing.data.timestamp);
        obj.put("lat", df.format(lat));
        obj.put("lng", df.format(lng));

        return obj;
    }

    /**
     * Builds a record from one spreadsheet row. "notes" is optional and defaults to ""; any other
     * missing field, or any other exception, makes the result null.
     */
    private SaleRecord jsonToRouteEntry(JSONObject item) {
        SaleRecord note = null;
        try {
            String address = item.getString("address");
            String title = item.getString("title");
            String description = item.getString("description");
            String notes = item.has("notes") ? item.getString("notes") : "";
            String stime = item.getString("time");
            String etime = item.getString("etime");
            String color = item.getString("color");
            long date = item.getLong("date");
            long edate = item.getLong("edate");
            double lat = item.getDouble("lat");
            double lng = item.getDouble("lng");
            String uuid = item.getString("uuid");

            // The color name becomes a map color through MapState, and the weekday is taken from
            // the start date.
            int mapColor = MapState.colorFromName(color);
            int dayOfWeek = MapState.dayOfWeekOf(date);
            // Coordinates are stored as micro-degree integers, truncated the same way as in
            // parseDayRoutes.
            note = new SaleRecord(address, title, description, notes, mapColor, date, edate,
                    stime, etime, (int) (lat * 1e6), (int) (lng * 1e6), uuid, dayOfWeek);

        } catch (Exception e) {

        }
        return note;
    }

    /**
     * When the lookup fails, installationId stays "" and onAuthReady is not reached from here.
     */
    private void onInstallationIdResult(Task task) {
        if (task.isSuccessful()) {
            installationId = (String)task.getResult();
            Log.d("ServerSync", "Installation ID: " + installationId);
            onAuthReady();
        }
    }

    /**
     * On failure the flag is cleared so registration can start again; on success the token is
     * stored and posted through saveFcmToken.
     */
    private void onFcmTokenResult(Task task) {
        if (!task.isSuccessful()) {
            Exception e = task.getException();
            // no token to post: a later onAuthReady or updateServerToken asks again
            GlobalAppClass.getAppContext().getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE).edit().putBoolean("has_sent_fcm", false).apply();
        } else {
            String token = (String) task.getResult();
            Log.d("ServerSync", "Got FCM token");
            saveFcmToken(token);
        }
    }

    /**
     * Handles the silent sign-in result: failed tasks are ignored, and when the account carries no
     * ID token the client is signed out.
     */
    private void onGoogleSignInResult(Task task) {
        if (task.isSuccessful()) {
            GoogleSignInAccount acct = (GoogleSignInAccount) task.getResult();
            String googleToken = acct.getIdToken();
            Log.d("ServerSync", "google sign-in token is now " + (googleToken == null ? "null" : "set"));
            if (googleToken == null) {
                signInClient.signOut();
            }
        }
    }

    /**
     * Adds the current day's sales as two arrays: route holds only the ids, routev2 the full
     * objects. A sale whose noteId is not a long is skipped in both, e.g. noteIds "12", "abc", "7"
     * give route [12, 7].
     */
    private JSONObject addRoutesToJson(JSONObject req) throws JSONException {
        JSONArray route = new JSONArray();
        JSONArray routeV2 = new JSONArray();
        List<SaleListing> sales = MapState.getInstance().getSalesForCurrentDay();
        for (int i = 0; i < sales.size(); i++) {
            long saleId = 0;
            try {
                saleId = Long.parseLong(sales.get(i).data.noteId);
            } catch (NumberFormatException e) {
                continue;
            }
            routeV2.put(routeToJson(sales.get(i), saleId));
            route.put(saleId);
        }
        req.put("route", route);
        req.put("routev2", routeV2);
        return req;
    }

    /**
     * Uploads one record to the spreadsheet endpoint. Success needs a 2xx reply with a JSON body
     * whose "operations" string does not contain "failure"; a reply without "operations", a 403,
     * other error codes and any exception all give false.
     */
    private boolean saveRouteToCloud(SaleRecord note) {
        JSONObject req = note.toJson();
        // The auth fields are merged into the record's own JSON, so the server gets one flat
        // object.
        req = addAuthFields(req);
        if (req == null) return false;
        String body = req.toString();

        boolean success = false;
        String spreadsheetService = MapState.getInstance().getBaseUrl() + "/spreadsheet.php";
        Request request = new Request.Builder()
                .url(spreadsheetService)
                .post(RequestBody.create(jsonMediaType, body))
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String reply = response.body().string();
                JSONObject json = new JSONObject(reply);
                if (json.has("operations") && !json.getString("operations").contains("failure")) {
                    success = true;
                }
            } else {
                // 403 replies are left out of the log; other error codes are logged.
                if (response.code() != 403) {    // forbidden
                    Log.d("ServerSync", "SaveRouteToCloud failure " + response.code());
                }
            }
        } catch (Exception e) {

        }
        return success;
    }

    /**
     * Merges server spreadsheet rows into the local repository, matching by uuid. A matched row is
     * deleted when flagged, otherwise copied over the local record and pushed to the marker
     * details; an unmatched row is inserted and its notes saved for its weekday. The count covers
     * updates and inserts only, e.g. one updated, one deleted and one new row give 2. A row
     * without "uuid" throws and stops the rest.
     */
    public int syncSpreadsheetRows(JSONArray spreadsheet) throws JSONException {
        SaleRepository repository = MapState.getInstance().getDatabase().getRepository();
        int updates = 0;
        for (int i = 0; i < spreadsheet.length(); i++) {
            JSONObject item = spreadsheet.getJSONObject(i);
            String uuid = item.getString("uuid");
            List<SaleRecord> res = repository.findByAddress(uuid);
            if (res.size() > 0) {
                SaleRecord old = res.get(0);
                // A flagged row is removed without an update and is not counted.
                if (item.optBoolean("delete", false)) { // if we're going to delete this we don't need to update it
                    repository.delete(old);
                    continue;
                } else {
                    old.copyFrom(jsonToRouteEntry(item));
                    repository.update(old);

                    // The updated record's own start date serves as base time for the refreshed
                    // listing.
                    long baseTime = old.startDate;
                    SaleListing listing = old.toSale(baseTime);
                    MarkerDatabase.getInstance().updateDetails(listing);
                }
            } else {
                // An unmatched row that cannot be parsed is skipped and not counted.
                SaleRecord r = jsonToRouteEntry(spreadsheet.getJSONObject(i));
                if (r != null) {
                    repository.insert(r);
                    SaleListing entry = r.toSale(r.startDate);
                    // Notes are filed under the weekday of the new listing's timestamp.
                    int dayOfWeek = MapState.dayOfWeekOf(entry.data.timestamp);
                    MarkerDatabase.getInstance().saveNotes(entry, r.notes, dayOfWeek);
                } else {
                    continue;
                }
            }

            updates++;
        }
        return updates;
    }

    /**
     * The token arrives later through onFcmTokenResult, not as a return value.
     */
    public void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(this::onFcmTokenResult);
    }

    /**
     * Checks the in-memory token only, without the preferences fallback, and refreshes on a new
     * thread when JwtUtil rejects it.
     */
    public void updateServerTokenAsync() {
        if (!JwtUtil.isTokenValid(serverToken)) {
            new Thread(this::updateServerToken).start();
        }
    }

    /**
     * Sends the current day's routes with cmd=set and the weekday in the query. It is synchronized
     * with the other synchronized calls on this instance, so they do not overlap. Any 2xx reply
     * whose body parses as JSON counts as success; missing auth fields, error codes and exceptions
     * give false, and exceptions are logged.
     */
    synchronized public boolean pushRoutesToServer() {
        boolean status = false;
        JSONObject req = buildRequestBody();
        if (req == null) {
            return status;
        }
        try {
            String route_url = syncUrl + "?cmd=set";
            int dayOfWeek = MapState.getInstance().getDay();
            route_url += "&dayofweek=" + dayOfWeek;
            req = addRoutesToJson(req); //  add 'route' and 'routev2' fields
            String body = req.toString();
            Request request = new Request.Builder()
                    .url(route_url)
                    .post(RequestBody.create(jsonMediaType, body))
                    .build();
            // Execute the request
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String reply = response.body().string();
                    JSONObject responseData = new JSONObject(reply);
                    String operations = "";
                    if (responseData.has("operations")) {
                        operations = responseData.getString("operations");
                    }
                    status = true;
                } else {
                    if (response.code() != 403) {    // forbidden
                        Log.d("ServerSync", "SaveRouteToCloud failure " + response.code());
                    }
                }
            }
        } catch (Exception e) {
            Log.d("ServerSync", e.toString());
        }
        return status;
    }

    /**
     * Passing null clears the stored copy too, because putString with a null value removes the
     * key.
     */
    public void setGoogleToken(String newToken) {
        googleToken = newToken;
        Context context = GlobalAppClass.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("google_token", googleToken);
        editor.apply();
    }

    /**
     * Same storage pattern as setGoogleToken, under the key getServerToken reads as its fallback.
     */
    public void setServerToken(String idtoken) {
        this.serverToken = idtoken;
        Context context = GlobalAppClass.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("serverToken", serverToken);
        editor.apply();
    }

    /**
     * Stores the current day's routes on the server under shareId for the current weekday. The
     * body holds only share_id and the route arrays, with no auth fields; success means a 2xx
     * reply with a JSON body.
     */
    synchronized public boolean shareRoute(String shareId) {
        boolean status = false;
        JSONObject req = new JSONObject();
        try {
            String route_url = syncUrl + "?cmd=share";
            int dayOfWeek = MapState.getInstance().getDay();
            route_url += "&dayofweek=" + dayOfWeek;
            req.put("share_id", shareId);
            req = addRoutesToJson(req); //  add 'route' and 'routev2' fields
            String body = req.toString();
            Request request = new Request.Builder()
                    .url(route_url)
                    .post(RequestBody.create(jsonMediaType, body))
                    .build();
            // Execute the request
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String reply = response.body().string();
                    JSONObject responseData = new JSONObject(reply);
                    String operations = "";
                    if (responseData.has("operations")) {
                        operations = responseData.getString("operations");
                    }
                    status = true;
                } else {
                    if (response.code() != 403) {    // forbidden
                        Log.d("ServerSync", "shareRoute failure " + response.code());
                    }
                }
            }
        } catch (Exception e) {
            Log.d("ServerSync", e.toString());
        }
        return status;
    }

    /**
     * The route that shareRoute stored under shareId for that day, parsed as fetchRoutes parses
     * routev2; null when the server does not know the id or the request fails. Like shareRoute, it
     * sends no auth fields.
     */
    synchronized public List fetchSharedRoute(String shareId, int dayOfWeek) {
        try {
            JSONObject req = new JSONObject().put("share_id", shareId);
            Request request = new Request.Builder()
                    .url(syncUrl + "?cmd=get_share&dayofweek=" + dayOfWeek)
                    .post(RequestBody.create(jsonMediaType, req.toString()))
                    .build();
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // A reply without "routev2" throws and ends in null; listings are based on the
                    // caller's dayOfWeek rather than anything in the reply.
                    return parseDayRoutes(new JSONObject(response.body().string()).getJSONArray("routev2"), dayOfWeek);
                }
            }
        } catch (Exception e) {
            Log.d("ServerSync", e.toString());
        }
        return null;
    }

    /**
     * Binding the listener to the activity means it is dropped if that activity stops before the
     * task completes.
     */
    public void startSignIn(Activity activity) {
        Task<GoogleSignInAccount> t = signInClient.silentSignIn();
        t.addOnCompleteListener(activity, this::onGoogleSignInResult);
    }

    /**
     * Blocking token refresh; a no-op without a Google token. The Google token goes in the query
     * string of a GET, the returned server_token is stored, and the push token is posted if no
     * registration is recorded. A reply without server_token or any other failure is swallowed and
     * leaves the tokens as they were.
     */
    public void updateServerToken() {
        Log.d("ServerSync", "updateServerToken thread:" + Thread.currentThread().getName());
        String googleToken = getGoogleToken();
        if (googleToken == null) return;
        String tokenService = MapState.getInstance().getBaseUrl() + "/tokens.php?platform=android&google_token=" + googleToken;
        Request request = new Request.Builder()
                .url(tokenService)
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String body = response.body().string();
                JSONObject responseData = new JSONObject(body);
                String idtok = responseData.getString("server_token");
                setServerToken(idtok);

                Context ctx = GlobalAppClass.getAppContext();
                SharedPreferences prefs = ctx.getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
                boolean hasRegisteredFcm = prefs.getBoolean("has_sent_fcm", false);
                if (!hasRegisteredFcm) {
                    // Runs on the caller's thread, so this call waits for the push-token post too.
                    postFcmToken();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Saves a new record locally and then uploads it. The local row stays even when the upload
     * fails, and the return value reflects only the upload.
     */
    public boolean addLocalRoute(Note note, Address addr, String pickup, String dropoff, long date, long edate) {
        int lat = (int) (addr.getLatitude() * 1e6);
        int lng = (int) (addr.getLongitude() * 1e6);
        SaleRecord entry = new SaleRecord(note, lat, lng, pickup, dropoff, date, edate);
        SaleRepository repository = MapState.getInstance().getDatabase().getRepository();
        repository.insert(entry);
        return saveRouteToCloud(entry);
    }

    /**
     * Asks the server to delete the local record at this position and date. With no such record it
     * returns false without a request. The local record is not removed here; success means a 2xx
     * reply with a JSON body.
     */
    public boolean deleteRoute(int lat, int lng, long date) {
        boolean status = false;
        JSONObject req = buildRequestBody();
        if (req == null) {
            return status;
        }
        try {
            SaleRepository repository = MapState.getInstance().getDatabase().getRepository();
            SaleRecord s = repository.findOne(lat, lng, date);
            if (s == null) return status;
            JSONArray data = new JSONArray();
            data.put(s.toJson());
            // The server expects records to delete as an array, here holding one entry.
            req.put("ready_delete", data);
        } catch (JSONException exception) {
            return status;
        }
        String body = req.toString();
        String spreadsheetService = MapState.getInstance().getBaseUrl() + "/spreadsheet.php";

        Request request = new Request.Builder()
                .url(spreadsheetService)
                .post(RequestBody.create(jsonMediaType, body))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String reply = response.body().string();
                JSONObject responseData = new JSONObject(reply);
                Log.d("ServerSync", "sent spreadsheet update - " + responseData);
                status = true;
            } else {
                if (response.code() != 403) {    // forbidden
                    Log.d("ServerSync", "delete spreadsheet failure " + response.code());
                }
            }
        } catch (Exception ex) {

        }
        return status;
    }

    public String getInstallationId() {
        return installationId;
    }

    public String getGoogleToken() {
        return googleToken;
    }

    /**
     * Pulls the current weekday's routes, merges spreadsheet updates and returns the parsed
     * listings, or null. lastSyncTime is set before the request, so a failed attempt also counts:
     * with lastSyncTime 1000, a call at 1000 returns null and one at 1001 proceeds.
     */
    synchronized public List fetchRoutes() {
        long now = System.currentTimeMillis() / 1000;
        long sinceLastSync = now - lastSyncTime;
        if (sinceLastSync < 1) return null;

        lastSyncTime = now;

        List routes = null;
        JSONObject req = buildRequestBody();
        if (req == null) {
            return routes;
        }
        Request request = null;
        try {
            int dayOfWeek = MapState.getInstance().getDay();
            String route_url = syncUrl + "?cmd=get&dayofweek=" + dayOfWeek;
            String body = req.toString();
            request = new Request.Builder()
                    .url(route_url)
                    .post(RequestBody.create(jsonMediaType, body))
                    .build();
        } catch (Exception e) {
            return routes;
        }

        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String reply = response.body().string();
                JSONObject responseData = new JSONObject(reply);
                // A reply without server_token throws, so no rows are merged and the result is
                // null.
                String idtok = responseData.getString("server_token");
                setServerToken(idtok);
                JSONArray updates = responseData.getJSONArray("spreadsheet");
                // Rows are merged before routev2 is parsed, so the position lookups in
                // parseDayRoutes already see new records.
                syncSpreadsheetRows(updates);
                JSONArray data = responseData.getJSONArray("routev2");
                // The weekday from the reply, not the one requested, sets the base time.
                int dayOfWeek = responseData.getInt("dayofweek");
                routes = parseDayRoutes(data, dayOfWeek);
            } else {
                int status = response.code();
            }
        } catch (Exception e) {

        }
        return routes;
    }

    /**
     * Returns "" when no token is held in memory or in preferences.
     */
    public String getServerToken() {
        String idtoken = serverToken;
        if (idtoken == null || idtoken.isEmpty()) {
            idtoken = GlobalAppClass.getAppContext().getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE)
                    .getString("serverToken", "");
        }
        return idtoken;
    }

    /**
     * Blocking: refreshes the server token first, then sends the profile only when a Google ID
     * token and a nonzero policy-acceptance time are stored in the "profile" preferences. Failures
     * are swallowed and nothing is returned.
     */
    public void syncProfile() {
        updateServerToken();
        Context ctx = GlobalAppClass.getAppContext();
        SharedPreferences profile = ctx.getSharedPreferences("profile", Context.MODE_PRIVATE);
        String googleToken = profile.getString("idToken", null);
        if (googleToken == null) return;

        long policy_accepted_ts = profile.getLong("policy_accepted_ts", 0);
        if (policy_accepted_ts == 0) return;
        JSONObject req = buildRequestBody();
        if (req == null) {
            return;
        }
        try {
            // Null profile values and null address parts are left out of the body, since
            // org.json's put removes keys for null values.
            req.put("pp_version", profile.getInt("pp_version", 0));
            req.put("name", profile.getString("name", null));
            req.put("email", profile.getString("email", null));
            req.put("phone", profile.getString("phone", null));
            Address address = MapState.getInstance().getAddress();
            if (address != null) {
                req.put("city", address.getLocality());
                req.put("state", address.getAdminArea());
                req.put("zip", address.getPostalCode());
            }
        } catch (JSONException e) {
        }
        String route_url = MapState.getInstance().getBaseUrl() + "/profile.php?platform=android";
        String body = req.toString();
        Request request = new Request.Builder()
                .url(route_url)
                .post(RequestBody.create(jsonMediaType, body))
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String reply = response.body().string();
                JSONObject responseData = new JSONObject(reply);
                if (responseData.has("id")) {
                    String id = responseData.getString("id");
                    Log.d("ServerSync", "account update successful: " + id);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reflects only the in-memory token; a cached one is loaded in the constructor.
     */
    public boolean hasGoogleToken() {
        return (googleToken != null);
    }

    /**
     * Clears stored auth state with commit, a synchronous write, before telling the server. The
     * in-memory token fields are not cleared here, so the sign-out request still carries them.
     * Returns true on a 2xx reply with a JSON body.
     */
    public boolean signOut() {
        Context context = GlobalAppClass.getAppContext();
        SharedPreferences.Editor editor = context.getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE).edit();
        editor.putLong("last_server_sync", 0);
        editor.putBoolean("has_sent_fcm", false);

        editor.remove("google_token");
        editor.remove("serverToken");
        editor.commit();

        boolean status = false;
        JSONObject req = buildRequestBody();
        if (req == null) {
            return status;
        }

        try {
            // The push token is blanked in the body so the server stops holding one for this
            // device.
            req.put("fcm_token", "");
            String route_url = syncUrl + "?cmd=sign_out";
            String body = req.toString();
            Request request = new Request.Builder()
                    .url(route_url)
                    .post(RequestBody.create(jsonMediaType, body))
                    .build();
            // Execute the request
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String reply = response.body().string();
                    JSONObject responseData = new JSONObject(reply);
                    String operations = "";
                    if (responseData.has("operations")) {
                        operations = responseData.getString("operations");
                    }
                    status = true;
                } else {
                    if (response.code() != 403) {    // forbidden
                        Log.d("ServerSync", "postFcmToken failure " + response.code());
                    }
                }
            }
        } catch (Exception e) {
            Log.d("ServerSync", e.toString());
        }
        return status;
    }

    /**
     * Registers the stored push token with the server. With none stored it starts a fetch and
     * returns false; the fetched token comes back here through saveFcmToken. A body without
     * google_token means no Google token, and nothing is sent.
     */
    public boolean postFcmToken() {
        boolean status = false;
        Context context = GlobalAppClass.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
        String fcm_token = prefs.getString("fcm_token", "");
        if (fcm_token.isEmpty()) {
            fetchFcmToken();
            return status;
        }

        JSONObject req = buildRequestBody();
        if (req == null || !req.has("google_token")) {
            return status;
        }

        try {
            String route_url = syncUrl + "?cmd=fcm_token";
            String body = req.toString();
            Request request = new Request.Builder()
                    .url(route_url)
                    .post(RequestBody.create(jsonMediaType, body))
                    .build();
            // Execute the request
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String reply = response.body().string();
                    JSONObject responseData = new JSONObject(reply);
                    String operations = "";
                    if (responseData.has("operations")) {
                        operations = responseData.getString("operations");
                    }
                    status = true;
                } else {
                    if (response.code() != 403) {    // forbidden
                        Log.d("ServerSync", "postFcmToken failure " + response.code());
                    }
                }
            }
        } catch (Exception e) {
            Log.d("ServerSync", e.toString());
        }
        // allow a later retry when the server did not accept the token or could not be reached
        if (!status) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("has_sent_fcm", false);
            edit.apply();
        }
        return status;
    }

    /**
     * A null or empty token is ignored and gives false. commit writes synchronously, so
     * postFcmToken reads the new token from preferences.
     */
    public boolean saveFcmToken(String token) {
        boolean success = false;
        if (token != null && !token.isEmpty()) {
            Context context = GlobalAppClass.getAppContext();
            SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("fcm_token", token);
            edit.commit();
            success = postFcmToken();
        }
        return success;
    }

    /**
     * Applies a spreadsheet listing's notes and color to every local record at its position, then
     * updates and uploads each one. Listings whose url lacks the expected marker return false. The
     * result is the last upload's outcome, or false when no record matches.
     */
    public boolean saveListingRoutes(SaleListing saleListing) {
        if (!saleListing.data.url.contains("https://listings.example/spreadsheetlisting.html")) return false;
        SaleRepository repository = MapState.getInstance().getDatabase().getRepository();
        List<SaleRecord> routes = repository.findForDay(saleListing.getLocation().getLatMicro(), saleListing.getLocation().getLngMicro());
        boolean success = false;
        for (SaleRecord old: routes) {
            if (routes.size() == 0) return false;
            old.notes = saleListing.data.notes;
            old.color = saleListing.data.color;
            repository.update(old);
            success = saveRouteToCloud(old);
        }
        return success;
    }
}
