/*
 * Reconciles a subscription timestamp (in seconds) stored in the "YSTM_prefs" shared preferences
 * with a copy kept on a server, using blocking JSON POST requests. refreshSubscription is the
 * entry point. It first clears a local time that lies in the future. Then, only when a token is
 * stored under "google_plus_id", it either forces syncServerTime or goes through syncIfStale,
 * which syncs only when the stored server time lags the local one. syncServerTime fetches the
 * server time, then either pushes the newer local time or adopts the server time into both local
 * keys. Each successful request records a last-sync time.
 */
package subscription;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvono.utilities.GlobalAppClass;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.MapState;

// syncs subscription times with the server
class ServerSync {
    private final String tag = ServerSync.class.getSimpleName();
    /**
     * Content type sent with both the get and the set request bodies.
     */
    final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client serves both requests; execute() blocks the calling thread until the response or
     * an error arrives.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    public ServerSync() {
    }

    // returns the server's subscription timestamp, or -1 if it could not be fetched
    private long fetchServerTime(String serverToken) {
        Request post;
        long serverTime = -1;
        try {
            String requestBody;

            // The get command's body carries only the token, read from the "serverToken"
            // preference with an empty-string default when absent.
            String url = MapState.getInstance().getBaseUrl() + "/sub_manager2.php?cmd=get";
            Context context = GlobalAppClass.getAppContext();
            SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", 0);

            String server_token = prefs.getString("serverToken", "");
            JSONObject postdata = new JSONObject();
            postdata.put("server_token", server_token);

            requestBody = postdata.toString();
            post = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(jsonMediaType, requestBody))
                    .build();
        } catch (JSONException jsonexception) {
            // A JSON build failure returns -1 without any network request.
            return serverTime;
        }

        // Try-with-resources closes the response. A non-2xx status, an I/O error, bad JSON or a
        // missing "timestamp" key all leave the result at -1.
        try (Response response = httpClient.newCall(post).execute()) {
            if (response.isSuccessful()) {
                String jsonResponse = response.body().string();
                JSONObject json = new JSONObject(jsonResponse);
                serverTime = json.getLong("timestamp");
                // Reached only after the timestamp parsed, so the last-sync time marks a usable
                // response.
                saveLastSync();
            }
        } catch (Exception e) {
            // a failed request leaves serverTime at -1
        }
        // The -1 sentinel makes syncServerTime treat any positive local time as newer and push it.
        return serverTime;
    }

    // sends the local time to the server and returns true if the server accepted it
    private boolean pushLocalTime(Long localTime) {
        Request post = null;
        try {
            String requestBody;

            String url = MapState.getInstance().getBaseUrl() + "/sub_manager2.php?cmd=set";
            Context context = GlobalAppClass.getAppContext();
            SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", 0);

            String server_token = prefs.getString("serverToken", "");
            JSONObject postdata = new JSONObject();
            // The timestamp is sent in seconds, the unit used by every time key in these
            // preferences.
            postdata.put("timestamp", localTime);
            postdata.put("server_token", server_token);

            requestBody = postdata.toString();
            post = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(jsonMediaType, requestBody))
                    .build();
        } catch (JSONException jsonexception) {
            return false;
        }

        try (Response response = httpClient.newCall(post).execute()) {
            // Acceptance depends only on the 2xx status; the body's content is not checked.
            if (response.isSuccessful()) {
                String jsonResponse = response.body().string();
                saveLastSync();
                return true;
            }
        } catch (Exception e) {
            e.toString();
        }
        return false;
    }

    /**
     * Refresh remote subscription time, if local changes are newer, with confirmed remote
     * subscription data.
     */
    private void syncIfStale(Context context, String verifiedToken) {
        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", 0);
        // Both keys default to 0, so with neither stored 0 < 0 is false and no request is made.
        long localTime = prefs.getLong("localSubscriptionTime", 0);
        long serverTime = prefs.getLong("serverSubscriptionTime", 0);
        if (serverTime < localTime)
            syncServerTime(context, verifiedToken);
    }

    private void syncServerTime(Context context, String serverToken) {
        // Without a token nothing is requested and the preferences stay untouched.
        if (serverToken == null || serverToken.isEmpty())
            return;

        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Worked case: the fetch fails (-1) and local is 1700000000, so the local-is-newer branch
        // pushes. With local 0 and -1 fetched, 0 > -1 still holds, but the localTime > 0 guard
        // skips the push.
        long serverTime = fetchServerTime(serverToken);
        long localTime = prefs.getLong("localSubscriptionTime", 0);
        Date serverDate = new Date(serverTime * 1000L);
        if (localTime > serverTime) {
            // the local time is newer, so update the server
            if (localTime > 0 && pushLocalTime(localTime)) {
                // The server copy is updated only after the server accepted the value, so a failed
                // push leaves syncIfStale seeing the lag next time.
                prefsEditor.putLong("serverSubscriptionTime", localTime);
            }
        } else {
            // the server time is newer, so update the local time
            prefsEditor.putLong("localSubscriptionTime", serverTime);
            prefsEditor.putLong("serverSubscriptionTime", serverTime);
        }

        // commit writes to disk before returning, so the values are persisted when the caller goes
        // on to re-read status.
        prefsEditor.commit();
    }

    private void saveLastSync() {
        Context context = GlobalAppClass.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Stored in seconds; apply writes to disk asynchronously.
        prefsEditor.putLong("last_server_sync", System.currentTimeMillis() / 1000);
        prefsEditor.apply();
    }

    public void refreshSubscription(Context context, boolean force) {
        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", 0);
        long localNewerEndTime = prefs.getLong("localSubscriptionTime", 0);
        // Example: a stored 2000000000 while now is 1700000000 is reset to 0 before any comparison
        // uses it.
        if (localNewerEndTime > System.currentTimeMillis() / 1000) {
            // a local time in the future is invalid, so clear it
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putLong("localSubscriptionTime", 0);
            prefsEditor.apply();
        }
        // The "google_plus_id" preference gates all syncing; with it absent this method only
        // performs the future-time check.
        String verifiedToken = prefs.getString("google_plus_id", null);
        if (verifiedToken != null) {
            if (force) {
                syncServerTime(context, verifiedToken);
            } else {
                syncIfStale(context, verifiedToken);
            }
        }
    }

}
