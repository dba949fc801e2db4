/*
 * Keeps the local table of crowd sales in step with a server. Construction starts a thread that
 * deletes sales older than two days. refreshIfStale starts a background pull that sends the saved
 * location to the server and merges the returned JSON array into the table, inserting unknown
 * sales and updating nearby matches. postSale uploads a sale and marks it as the user's own, while
 * markError and unpublishSales change the state of sales near a point.
 */
package app.cymemex;

import app.analytics.MicroGeoPoint;
import app.analytics.SaleDateUtil;
import app.analytics.ServerSync;
import app.sales.CrowdSale;
import app.sales.CrowdSaleDao;
import app.events.CrowdSaleEvent;
import app.events.DrivingEvent;
import app.ui.MapState;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telvono.utilities.GlobalAppClass;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CymeMexRepository {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created lazily on the first pull and reused afterwards; postSale builds its own client
     * instead.
     */
    private OkHttpClient httpClient = null;
    private final int maxRetries = 10;
    /**
     * Volatile because the pull thread clears it while refreshIfStale reads and sets it under the
     * instance lock.
     */
    private volatile boolean fetching = false;

    public CymeMexRepository() {
        startBackgroundFetch();
    }

    private void startBackgroundFetch() {
        new Thread(() -> deleteStaleSales()).start();
    }

    public static List findSalesNear(double latitude, double longitude) {
        // Searches a box 0.001 degrees on each side, scaled to micro-degrees and truncated to int;
        // latitude 40.0 gives bounds of about 39,999,000 and 40,001,000. The start of today in
        // epoch seconds is passed as the last argument.
        double delta = 0.001;
        return MapState.getInstance().getDatabase().crowdSaleDao().findInArea((int) ((latitude - delta) * 1000000.0d), (int) ((latitude + delta) * 1000000.0d), (int) ((longitude - delta) * 1000000.0d), (int) ((longitude + delta) * 1000000.0d), SaleDateUtil.getStartOfDay(System.currentTimeMillis() / 1000));
    }

    public static List findSalesFor(CrowdSale crowdSale) {
        // Matching is by position only: any sale inside the same 0.001-degree box counts, whatever
        // its other fields.
        return findSalesNear(crowdSale.latitude, crowdSale.longitude);
    }

    private void fetchSalesFromServer(double latitude, double longitude, int radius) throws IOException {
        if (this.httpClient == null) {
            this.httpClient = new OkHttpClient();
        }
        JSONObject json = new JSONObject();
        // A JSONException while building the body, which put throws for NaN or infinite
        // coordinates, ends the pull quietly without sending a request.
        try {
            json.put("lat", latitude);
            json.put("lng", longitude);
            json.put("radius", radius);
            json.put("platform", "Android");
            String installationId = ServerSync.getInstance().getInstallationId();
            if (installationId != null) {
                json.put("firebase_id", installationId);
            }
        } catch (JSONException e) {
            return;
        }
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
        String url = MapState.getInstance().getBaseUrl() + "/cymemex.php";
        Request request = new Request.Builder().url(url).post(body).build();
        // execute blocks the calling thread, and its IOException propagates to the caller.
        Response response = httpClient.newCall(request).execute();
        try {
            // Only a successful response with a body is parsed; any other response is dropped
            // without error, and the response is closed on both the normal and the throwing path.
            if (response.isSuccessful() && response.body() != null) {
                try {
                    saveFetchedSales(new JSONArray(response.body().string()));
                } catch (JSONException e) {
                    // a malformed response is ignored
                }
            }
        } catch (Throwable throwable) {
            if (response != null) {
                try {
                    response.close();
                } catch (Throwable closeError) {
                    throwable.addSuppressed(closeError);
                }
            }
            throw throwable;
        }
        response.close();
    }

    private static void deleteStaleSales() {
        CrowdSaleDao dao = MapState.getInstance().getDatabase().crowdSaleDao();
        long currentTimeMillis = System.currentTimeMillis() / 1000;
        // The cutoff is two days, or 172,800 seconds, before now: a sale stamped 200,000 seconds
        // ago is deleted, while one stamped 100,000 seconds ago stays.
        long seconds = currentTimeMillis - TimeUnit.DAYS.toSeconds(2);
        for (CrowdSale next : (List<CrowdSale>) dao.getAll()) {
            if (next.timestamp < seconds) {
                dao.delete(next);
            }
        }
    }

    private void fetchNearbySales() {
        try {
            Context appContext = GlobalAppClass.getAppContext();
            MicroGeoPoint savedLocation = MapState.getInstance().getSavedLocation(appContext);
            // A pull happens only when the saved longitude in micro-degrees is nonzero; otherwise
            // neither the server nor the timestamp is touched.
            if (savedLocation.getLngMicro() != 0) {
                fetchSalesFromServer(savedLocation.getLatitude(), savedLocation.getLongitude(), 20);
                // The timestamp is written whenever fetchSalesFromServer returns without throwing,
                // including its quiet early returns, so those also count as a pull for the
                // ten-minute gate.
                setLastPullTimestamp(System.currentTimeMillis() / 1000);
            }
        } catch (Exception e) {
        }
    }

    private void saveFetchedSales(JSONArray sales) throws JSONException {
        new StringBuilder("processing ").append(sales.length()).append(" sales");
        boolean inserted = false;
        CrowdSaleDao dao = MapState.getInstance().getDatabase().crowdSaleDao();
        long startOfDay = SaleDateUtil.getStartOfDay(System.currentTimeMillis() / 1000);
        for (int i = 0; i < sales.length(); i++) {
            CrowdSale fetched = CrowdSale.fromJson(sales.getJSONObject(i));
            // Sales stamped before the start of today are skipped; a sale stamped at the start of
            // the day plus 3600 seconds is kept.
            long daysAhead = fetched.timestamp - startOfDay;
            if (daysAhead < 0) {
                new StringBuilder("skipping sale that is not for today... ").append(fetched.address);
            } else {
                List<CrowdSale> matches = findSalesFor(fetched);
                if (matches.isEmpty()) {
                    new StringBuilder("inserting sale ").append(fetched.address);
                    dao.insert(fetched);
                    inserted = true;
                } else {
                    // When several sales share the box, the last one owned by the user is chosen;
                    // if none is owned, the first match is updated.
                    CrowdSale crowdSale = matches.get(0);
                    for (CrowdSale next : matches) {
                        if (next.ownedByUser) {
                            crowdSale = next;
                        }
                    }
                    if (crowdSale.ownedByUser) {
                        crowdSale.state = "published";
                        // The promoted flag, saved by the update below, makes the CrowdSaleEvent
                        // post only once per sale.
                        if (!crowdSale.promoted) {
                            CrowdSaleEvent event = new CrowdSaleEvent(crowdSale);
                            EventBus.getDefault().post(event);
                            crowdSale.promoted = true;
                        }
                    }
                    // The server's flags and state replace the local values on every match, owned
                    // or not.
                    crowdSale.flags = fetched.flags;
                    crowdSale.state = fetched.state;
                    dao.update(crowdSale);
                }
            }
        }
        // A sticky DrivingEvent is posted only when at least one new sale was inserted, not for
        // updates; being sticky, it also reaches subscribers that register later.
        if (inserted) {
            DrivingEvent drivingEvent = new DrivingEvent();
            drivingEvent.setUpdated(true);
            EventBus.getDefault().postSticky(drivingEvent);
        }
    }

    private void setLastPullTimestamp(long timestamp) {
        // Same cymemex preference file that holds lastSnackbarTimestamp; apply writes to disk
        // asynchronously.
        SharedPreferences.Editor edit = GlobalAppClass.getAppContext().getSharedPreferences("cymemex", 0).edit();
        edit.putLong("lastPullTimestamp", timestamp);
        edit.apply();
    }

    public static void postSale(CrowdSale crowdSale) throws IOException {
        OkHttpClient client = new OkHttpClient();
        // A JSONException from toJson or put abandons the upload quietly, while an IOException
        // from the request reaches the caller.
        try {
            JSONObject json = crowdSale.toJson();
            json.put("platform", "Android");
            String installationId = ServerSync.getInstance().getInstallationId();
            if (installationId != null) {
                json.put("firebase_id", installationId);
            }
            new StringBuilder("POST ").append(json);
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
            String url = MapState.getInstance().getBaseUrl() + "/cymemex.php";
            Response response = client.newCall(new Request.Builder().url(url).post(body).build()).execute();
            try {
                // On success the sale is marked as the user's own and saved, and an analytics
                // event with value 1 is logged; a failed response changes nothing.
                if (response.isSuccessful()) {
                    String result = "empty";
                    if (response.body() != null) {
                        result = response.body().string();
                    }
                    new StringBuilder("cymemex post result: ").append(result);
                    crowdSale.ownedByUser = true;
                    MapState.getInstance().getDatabase().crowdSaleDao().update(crowdSale);
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", 1);
                    FirebaseAnalytics.getInstance(GlobalAppClass.getAppContext()).logEvent("cymemex_sale", bundle);
                }
            } catch (Throwable throwable) {
                if (response != null) {
                    try {
                        response.close();
                    } catch (Throwable closeError) {
                        throwable.addSuppressed(closeError);
                    }
                }
                throw throwable;
            }
            response.close();
        } catch (JSONException e) {
        }
    }

    public long getLastPullTimestamp() {
        // Returns seconds since the epoch, or 0 when no pull has been recorded, so the first
        // refreshIfStale call always passes the age check.
        return GlobalAppClass.getAppContext().getSharedPreferences("cymemex", 0).getLong("lastPullTimestamp", 0);
    }

    public synchronized void refreshIfStale() {
        // A pull happens at most once per 600 seconds after the last successful one, and never
        // while an earlier one still runs.
        if (fetching || (System.currentTimeMillis() / 1000) - getLastPullTimestamp() < TimeUnit.MINUTES.toSeconds(10)) {
            return;
        }
        // Set inside the synchronized method before the thread starts, so a second call arriving
        // in the meantime returns early.
        fetching = true;
        // fetchNearbySales catches its own exceptions, so the flag is cleared after failed pulls
        // as well.
        new Thread(() -> { fetchNearbySales(); fetching = false; }).start();
    }

    public void markError(double latitude, double longitude, String error) {
        List<CrowdSale> nearby = findSalesNear(latitude, longitude);
        if (nearby.isEmpty()) {
            new StringBuilder("cannot find cymemex to set error state to ").append(error);
            return;
        }
        CrowdSale crowdSale = nearby.get(0);
        // A null error, or any text containing "null", resets the first nearby sale to published
        // with flags 0; any other text marks it as a reported error. Only the first match in the
        // box changes.
        if (error == null || error.contains("null")) {
            crowdSale.state = "published";
            crowdSale.flags = 0;
        } else {
            crowdSale.state = "reported error";
            crowdSale.flags = 256;
        }
        MapState.getInstance().getDatabase().crowdSaleDao().update(crowdSale);
    }

    public void unpublishSales(double latitude, double longitude) {
        List<CrowdSale> nearby = findSalesNear(latitude, longitude);
        if (!nearby.isEmpty()) {
            // Only sales owned by the user are unpublished; other sales in the same box are left
            // as they are.
            for (CrowdSale next : nearby) {
                if (next.ownedByUser) {
                    next.state = "unpublished";
                    next.flags = 128;
                    MapState.getInstance().getDatabase().crowdSaleDao().update(next);
                }
            }
        }
    }
}
