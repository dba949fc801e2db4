/*
 * Robolectric tests of driving mode, crowd-source trip detection, crowd sales on the map and their
 * reports, the visit history, and FCM messages and tokens. The host's side is played by hand:
 * activity transitions are sent through the PendingIntent the app registered in
 * ActivityRecognitionClient.TRANSITION_UPDATES, and pushes start MyFirebaseMessagingService with
 * an intent. Static state (MapState's sales and route, transition registrations, the receiver's
 * tracker, and crowd-sale rows in Room) is cleared before and after each test. Room calls go
 * through onWorker, and the helpers near the end make the user's taps and the server's answers.
 */
package com.telvono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.analytics.ServerSync;
import app.events.CrowdSaleEvent;
import app.sales.CrowdSale;
import app.sales.CrowdSaleDao;
import app.sales.MarkerDatabase;
import app.ui.MapState;
import app.ui.SaleListing;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telvono.features.cymemex.CymeMexActivityReceiver;
import com.telvono.features.cymemex.CymeMexHistoryActivity;
import com.telvono.services.ActivityRecognitionService;
import com.telvono.services.MyFirebaseMessagingService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import standin.StandInServer;

/** Driving mode, crowd-source detection and its sales and history, and pushed messages (jobs B20-B24). */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
    /**
     * Trips start here, and reported stops are measured away from it.
     */
    private static final double HOME_LAT = 47.80, HOME_LNG = -122.50;
    /**
     * The title every crowd-source marker carries; crowdMarkers filters on it.
     */
    private static final String CROWD_TITLE = "Possible Yard Sale (Crowd Source)";
    private static final int CAR = DetectedActivity.IN_VEHICLE, ENTER = ActivityTransition.ACTIVITY_TRANSITION_ENTER,
            EXIT = ActivityTransition.ACTIVITY_TRANSITION_EXIT;
    private Application app;
    private Activity map;

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
        StandInServer.reset();
        app = RuntimeEnvironment.getApplication();
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.closeAll();
        // Drops any sign-in a test stored, so the next test starts signed out.
        ServerSync.getInstance().setGoogleToken(null);
        // Clearing after a test as well as before keeps Room rows and the static registrations
        // from reaching whatever runs next.
        resetStatics();
    }

    /** What a new app process would not have: sales, route, registrations and crowd-source rows of an
     *  earlier test, and the trip tracker bound to that test's Application. */
    private static void resetStatics() throws Exception {
        MapState.getInstance().sales.clear();
        // An empty order clears the route that earlier tests built.
        MapState.getInstance().reorderSales(new ArrayList<>());
        ActivityRecognitionClient.TRANSITION_UPDATES.clear();
        // The receiver keeps its trip tracker in a static field. Nulling it through reflection
        // makes the next transition build a new tracker on the current Application.
        Field tracker = CymeMexActivityReceiver.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        tracker.set(null, null);
        // Each stored row is deleted on a worker thread, because Room refuses the main thread.
        for (CrowdSale row : rows()) onWorker(() -> { dao().delete(row); return null; });
    }

    // B21
    @Test
    public void drivingModeMarksTheRouteSaleDoneWhenDrivingPastIt() throws Exception {
        // The permission is granted up front, so switching driving mode on raises no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        AppHost.setLocation(47.70, -122.40);
        saleToday("drive-near", "Driveway sale", 47.7005, -122.4005);   // about 70 m away
        saleToday("drive-far", "Barn sale", 47.727, -122.40);           // about 3 km away
        launchMap(2);
        for (Marker marker : AppHost.googleMap(map).getMarkers()) addToRoute(marker);
        // Adding both markers to the route makes both of today's sales route stops.
        assertEquals(2, MapState.getInstance().getSalesForCurrentDay().size());
        switchOn(R.id.drivingmodeswitch);
        // Driving mode registers exactly one transition request, which the test later feeds.
        assertTrue(AppHost.idleUntil(() -> ActivityRecognitionClient.TRANSITION_UPDATES.size() == 1));
        assertTrue(prefs().getBoolean("driving_mode", false));
        PendingIntent updates = ActivityRecognitionClient.TRANSITION_UPDATES.get(0);
        // Entering a car starts location polling. The fix about 70 m from the Driveway sale marks
        // it done, while the Barn sale, about 3 km off, stays open.
        transition(updates, CAR, ENTER, SystemClock.elapsedRealtimeNanos());   // polling starts
        assertTrue(AppHost.idleUntil(() -> savedStatus("Driveway sale").data.markedDone));
        assertFalse(savedStatus("Barn sale").data.markedDone);
        Location there = new Location(LocationManager.GPS_PROVIDER);   // the car reaches the second sale
        there.setLatitude(47.727);
        there.setLongitude(-122.40);
        // Moving the simulated fix to the Barn sale lets the next poll mark it done as well.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(there);
        assertTrue(AppHost.idleUntil(() -> savedStatus("Barn sale").data.markedDone));
        transition(updates, CAR, EXIT, SystemClock.elapsedRealtimeNanos());    // polling stops
    }

    // B21: the detection needs the activity permission; refusing it turns the setting back off.
    @Test
    public void drivingModeWithoutActivityPermissionAsksAndDenialTurnsItOff() {
        AppHost.setLocation(47.70, -122.40);
        launchMap(0);
        switchOn(R.id.drivingmodeswitch);
        // Without ACTIVITY_RECOGNITION, switching on makes the screen request it with code 102.
        assertTrue(AppHost.idleUntil(() -> shadowOf(map).getLastRequestedPermission() != null));
        var asked = shadowOf(map).getLastRequestedPermission();
        assertEquals(102, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, asked.requestedPermissions);
        // The denial is handed straight to the activity, as the system would deliver it.
        map.onRequestPermissionsResult(102, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The default of true means the wait only ends once the key is stored as false, not while
        // it is missing.
        assertTrue(AppHost.idleUntil(() -> !prefs().getBoolean("driving_mode", true)));
        assertFalse(((SwitchCompat) map.findViewById(R.id.drivingmodeswitch)).isChecked());
        assertTrue(ActivityRecognitionClient.TRANSITION_UPDATES.isEmpty());
    }

    // B22
    @Test
    public void crowdSourceSwitchStartsDetectionAndATripIsReported() throws Exception {
        // Detection needs activity, background and coarse location, and notification permissions,
        // all granted here.
        grantCrowdSourcePermissions();
        AppHost.setLocation(HOME_LAT, HOME_LNG);
        launchMap(0);
        // Detection runs only while the map shows today, and after 16:00 the map opens on the next
        // day.
        showToday();
        switchOn(R.id.crowdsourceswitch);
        assertTrue(AppHost.idleUntil(() -> ActivityRecognitionClient.TRANSITION_UPDATES.size() == 1));
        assertTrue(prefs().getBoolean("cymemex", false));
        // startedService skips other services until it finds the first start of the detection
        // service.
        assertEquals(ActivityRecognitionService.ACTION_START_FOREGROUND, startedService(ActivityRecognitionService.class).getAction());
        // get() blocks until WorkManager answers. At least one job with this tag must be waiting
        // to run.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("CANCEL_WHEN_STALE").get().stream()
                .anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED));
        // A 180 s stop with walking, 0.05 degrees north of home.
        tripTo(ActivityRecognitionClient.TRANSITION_UPDATES.get(0), 47.85, -122.50, 180, true);
        assertTrue(AppHost.idleUntil(() -> report() != null));
        JSONObject sent = new JSONObject(report().body);
        // The report carries the fix set when the car stopped, so the coordinates compare exactly.
        assertTrue(sent.toString(), sent.getDouble("lat") == 47.85 && sent.getDouble("lng") == -122.50);
        // The car exit and re-entry are 180 s apart in elapsed time, and the check allows up to a
        // minute more.
        assertTrue(sent.toString(), sent.getLong("duration") >= 180 && sent.getLong("duration") < 240);
        // Besides posting the report, the app keeps its own row marked as the user's.
        assertTrue(AppHost.idleUntil(() -> rows().stream().anyMatch(r -> r.ownedByUser && r.latitude == 47.85)));
    }

    // B22: a stop under a minute without walking is kept with its error bits and not reported.
    @Test
    public void shortStopWithoutWalkingIsKeptWithErrorsAndNotReported() throws Exception {
        grantCrowdSourcePermissions();
        AppHost.setLocation(HOME_LAT, HOME_LNG);
        // Storing the setting before launch stands for a switch turned on earlier, so detection
        // starts at launch without the switch.
        app.getSharedPreferences("YSTM_prefs", 0).edit().putBoolean("cymemex", true).commit();
        launchMap(0);
        showToday();
        assertTrue(AppHost.idleUntil(() -> ActivityRecognitionClient.TRANSITION_UPDATES.size() == 1));
        // A 30 s stop with no walking.
        tripTo(ActivityRecognitionClient.TRANSITION_UPDATES.get(0), 47.86, -122.52, 30, false);
        assertTrue(AppHost.idleUntil(() -> rows().stream().anyMatch(r -> r.latitude == 47.86)));
        CrowdSale stop = rows().stream().filter(r -> r.latitude == 47.86).findFirst().get();
        // Both error bits, 2 and 4, are set on the kept row.
        assertEquals(2 | 4, stop.flags);
        assertFalse(stop.ownedByUser);
        // No crowd-source post carries a duration, so the short stop was never reported.
        assertNull(report());
    }

    // B23
    @Test
    public void crowdSalesOfTodayNearbyShowAsPurpleMarkers() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Today's crowd sale, about 0.7 km from the fix.
        StandInServer.addCrowdSale(new JSONObject().put("lat", 47.905).put("lng", -122.605).put("timestamp", now).put("address", "5 Elm St"));
        // Stamped 86400 s earlier, so it belongs to another day and must get no marker.
        StandInServer.addCrowdSale(new JSONObject().put("lat", 47.895).put("lng", -122.595).put("timestamp", now - 86400).put("address", "8 Old Rd"));
        AppHost.setLocation(47.90, -122.60);
        // -1 waits only for the listings request, whatever the marker count.
        launchMap(-1);
        assertTrue(AppHost.idleUntil(() -> crowdMarkers().size() == 1));
        Marker crowd = crowdMarkers().get(0);
        assertTrue(near(crowd.getPosition(), 47.905, -122.605));
        assertEquals("5 Elm St", crowd.getSnippet());
        var icon = crowd.getIcon().getBitmap();   // the purple marker
        // Two thirds of the way down the icon lies the coloured part. OR-ing in 0xFF000000 makes
        // the alpha opaque before comparing with magenta.
        assertEquals(Color.MAGENTA, icon.getPixel(icon.getWidth() / 2, icon.getHeight() * 2 / 3) | 0xFF000000);
        // The first request to this path is the fetch. It posts the device fix and a radius of 20.
        JSONObject asked = new JSONObject(StandInServer.requests().stream().filter(r -> r.path.equals("/cymemex.php")).findFirst().get().body);
        assertTrue(asked.toString(), asked.getDouble("lat") == 47.90 && asked.getDouble("lng") == -122.60 && asked.getInt("radius") == 20);
    }

    /** A crowd-source sale (shown as possibly inaccurate) reported correct stays; one reported canceled is stored as deleted. */
    @Test
    public void reportingACrowdSaleCanceledMarksItDeletedButCorrectDoesNot() throws Exception {
        StandInServer.addCrowdSale(new JSONObject().put("lat", 47.905).put("lng", -122.605).put("timestamp", System.currentTimeMillis() / 1000).put("address", "5 Elm St"));
        AppHost.setLocation(47.90, -122.60);
        launchMap(-1);
        assertTrue(AppHost.idleUntil(() -> crowdMarkers().size() == 1));
        Marker crowd = crowdMarkers().get(0);
        // Selecting the marker and then its info window opens the details screen; the click only
        // records the start intent.
        AppHost.googleMap(map).clickMarker(crowd);
        AppHost.googleMap(map).clickInfoWindow(crowd);
        Activity details = AppHost.track(Robolectric.buildActivity(SaleInfoPagerActivity.class, shadowOf(map).getNextStartedActivity())).setup().get();
        // MapState.sales maps a marker id to its sale, which MarkerDatabase uses as the key for
        // that day's status.
        SaleListing sale = (SaleListing) MapState.getInstance().sales.get(crowd.getId());
        assertTrue(AppHost.idleUntil(() -> details.findViewById(R.id.social_fab) != null && details.findViewById(R.id.social_fab).isShown()));
        details.findViewById(R.id.social_fab).performClick();

        details.findViewById(R.id.saleinfo_social_segment_correct).performClick();
        assertTrue(AppHost.idleUntil(() -> StandInServer.requests().stream().anyMatch(r -> r.path.startsWith("/social.php"))));
        // After the "correct" report, the wait gives the local write time, so a wrong "deleted"
        // would have appeared before the check.
        long until = SystemClock.uptimeMillis() + 500;   // the report's local write runs on a worker
        AppHost.idleUntil(() -> SystemClock.uptimeMillis() >= until);
        assertNotEquals("deleted", MarkerDatabase.getInstance().getMarkerOrDefault(sale, MapState.getInstance().getDay()).data.listingError);

        details.findViewById(R.id.saleinfo_social_segment_cancelled).performClick();
        assertTrue(AppHost.idleUntil(() -> "deleted".equals(MarkerDatabase.getInstance().getMarkerOrDefault(sale, MapState.getInstance().getDay()).data.listingError)));
        // A canceled report also clears the saved colour to 0.
        assertEquals(0, MarkerDatabase.getInstance().getMarkerOrDefault(sale, MapState.getInstance().getDay()).data.color);
    }

    // B24
    @Test
    public void visitHistoryListsOwnVisitsAndTappingOneCentresTheMap() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The visit owned by the user, an hour old, with 240 as its duration.
        CrowdSale mine = new CrowdSale(47.95, -122.65, now - 3600, 240, "9 Cedar Ln", 0, "published");
        mine.ownedByUser = true;
        CrowdSale community = new CrowdSale(47.96, -122.66, now - 3600, -1, "4 Birch Ct", 0, false, true, "published", false, 47960000, -122660000);
        // Both rows are inserted on a worker; the sum only gives the Callable a value to return.
        onWorker(() -> dao().insert(mine) + dao().insert(community));
        // The device fix is far from both rows, so a camera on the visit can only come from the
        // history tap.
        AppHost.setLocation(47.60, -122.30);
        // The running detection's notification opens the map, which opens the history.
        map = AppHost.track(Robolectric.buildActivity(MapV2.class, new Intent(app, MapV2.class)
                .putExtra(ActivityRecognitionService.EXTRA_NOTIFICATION, true))).setup().get();
        Intent next = shadowOf(map).getNextStartedActivity();
        assertEquals(CymeMexHistoryActivity.class.getName(), next.getComponent().getClassName());
        // Before the history is used, the map centres on the device fix.
        assertTrue(AppHost.idleUntil(() -> near(AppHost.googleMap(map).getCameraPosition().target, 47.60, -122.30)));
        Activity history = AppHost.track(Robolectric.buildActivity(CymeMexHistoryActivity.class, next)).setup().get();
        var list = (ListView) history.findViewById(R.id.cymemex_history_list);
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null));
        // Only the user's own visit is listed; the community row is left out.
        assertEquals(1, list.getAdapter().getCount());
        String row = list.getAdapter().getItem(0).toString();
        assertTrue(row, row.startsWith("9 Cedar Ln\nContributed by you at ") && row.endsWith("(shared)"));
        shadowOf(list).performItemClick(0);
        // Tapping a row closes the history, and the map is centred on that visit.
        assertTrue(history.isFinishing());
        assertTrue(near(AppHost.googleMap(map).getCameraPosition().target, 47.95, -122.65));
    }

    // B20
    @Test
    public void pushedRouteChangeReloadsThatDay() throws Exception {
        AppHost.setLocation(47.615, -122.32);
        AppHost.addSaleToday("Garage sale", "Tools and toys", "12 Oak St", 47.61, -122.33);
        // Loads once with one marker; the second listing is added to the server only afterwards.
        launchMap(1);
        int day = MapState.getInstance().getDay();
        AppHost.addSaleToday("Moving sale", "Furniture and lamps", "40 Pine Ave", 47.62, -122.31);
        // Counts listings requests so far, so the reload can be picked out by index.
        int asked = listingRequests().size();
        // A push whose route extra names a day makes the app fetch that day again.
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("route", "[11,12]")
                .putExtra("day_of_week", String.valueOf(day)));
        assertTrue(AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 2));
        // Exactly one more listings request follows the push, and it asks for the pushed day.
        assertEquals(asked + 1, listingRequests().size());
        assertTrue(listingRequests().get(asked).path.contains("&day=" + day + "&"));
    }

    // B20: a new FCM token goes to the server only while signed in.
    @Test
    public void newPushTokenIsSentOnlyWhenSignedIn() throws Exception {
        ServerSync.getInstance().setGoogleToken(null);
        // Signed out, the new token is only stored in preferences and nothing is sent.
        push(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-signed-out"));
        assertEquals("tok-signed-out", prefs().getString("fcm_token", null));
        assertTrue(StandInServer.requests().isEmpty());
        ServerSync.getInstance().setGoogleToken("google-id-token-1");   // what a completed sign-in stores
        // Once signed in, the token is posted along with the stored sign-in token.
        push(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-2"));
        assertTrue(AppHost.idleUntil(() -> StandInServer.fcmTokens().containsValue("tok-2")));
        // The log was empty before this push, so the first request is the token post.
        StandInServer.Request sent = StandInServer.requests().get(0);
        assertEquals("POST /sync_routev2.php?cmd=fcm_token", sent.method + " " + sent.path);
        JSONObject body = new JSONObject(sent.body);
        assertEquals("google-id-token-1", body.getString("google_token"));
        assertEquals("tok-2", body.getString("fcm_token"));
    }

    // B20: a stored sign-in posts the push token when the app starts; a post lost to the network is made at the next start.
    @Test
    public void pushTokenPostLostToTheNetworkIsMadeAtTheNextStart() throws Exception {
        prefs().edit().putString("google_token", "google-id-token-1").putString("fcm_token", "tok-start").commit();
        // While offline, the post fails. has_sent_fcm is read with a default of true, so the wait
        // ends only once the failure is stored as false.
        StandInServer.setOffline(true);
        newProcess();
        AppHost.idleUntil(() -> StandInServer.requests().size() > 0 && !prefs().getBoolean("has_sent_fcm", true));
        StandInServer.setOffline(false);
        // The second start finds the post not yet made and sends it now that the server is online.
        newProcess();
        assertTrue(AppHost.idleUntil(() -> StandInServer.fcmTokens().containsValue("tok-start")));
    }

    // B22: a stop that a newer start outlives, then that start; then the system ends the service.
    @Test
    public void detectionServiceKeepsItsNotificationAfterAStopAndLetsGoOfEventsOnceDestroyed() {
        grantCrowdSourcePermissions();
        Intent start = new Intent(app, ActivityRecognitionService.class).setAction(ActivityRecognitionService.ACTION_START_FOREGROUND);
        Intent stop = new Intent(app, ActivityRecognitionService.class).setAction(ActivityRecognitionService.ACTION_STOP_FOREGROUND);
        // Start ids 1, 2 and 3. The stop (2) is outlived by the later start (3), so the foreground
        // notification stays.
        var service = Robolectric.buildService(ActivityRecognitionService.class, start).create().startCommand(0, 1);
        service.withIntent(stop).startCommand(0, 2);
        service.withIntent(start).startCommand(0, 3);
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        service.destroy();
        // The service is destroyed before this event is posted. An event it still handled could
        // bring a notification back, and the count must stay at zero.
        EventBus.getDefault().post(new CrowdSaleEvent(new CrowdSale(47.85, -122.50, 0, 240, "3 Fir St", 0, "published")));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    // ---- the host's and the user's steps ----

    /** A new app process: the sync engine is made again on first use and reads the stored sign-in. */
    private static void newProcess() throws Exception {
        // Nulling the singleton through reflection makes getInstance build a new sync engine, as a
        // fresh process would.
        Field instance = ServerSync.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ServerSync.getInstance();
    }

    /**
     * Waits for at least one listings request and, when markers is zero or more, for exactly that
     * many markers. A negative count skips the marker check. The assert makes a timeout fail here.
     */
    private void launchMap(int markers) {
        map = AppHost.launch(AppHost.launcherIntent());
        assertTrue(AppHost.idleUntil(() -> !listingRequests().isEmpty() && (markers < 0 || AppHost.googleMap(map).getMarkers().size() == markers)));
    }

    /** Detection runs only while the map shows today's sales; from 16:00 the map opens on the next day. */
    private void showToday() {
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives 0 to 6;
        // Wednesday's 4 gives 3. Spinner position and MapState day are taken to share that
        // numbering.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        ((Spinner) map.findViewById(R.id.day_spinner)).setSelection(today);
        assertTrue(AppHost.idleUntil(() -> MapState.getInstance().getDay() == today));
    }

    /** Opens the settings menu from the toolbar and flips a switch there. */
    private void switchOn(int switchId) {
        Toolbar toolbar = map.findViewById(R.id.toolbar);
        // Clicks every ImageButton in the toolbar, which opens the settings menu holding the
        // switches.
        for (int i = 0; i < toolbar.getChildCount(); i++) if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        SwitchCompat toggle = map.findViewById(switchId);
        // A disabled switch would ignore the click, so the assert fails here instead of in a later
        // wait.
        assertTrue(toggle.isEnabled());
        toggle.performClick();
    }

    /** The sale's details, then its "in route" toolbar item. */
    private void addToRoute(Marker marker) {
        AppHost.googleMap(map).clickMarker(marker);
        AppHost.googleMap(map).clickInfoWindow(marker);
        // The info-window click only records the start intent, which is used to build the details
        // screen.
        Intent details = shadowOf(map).getNextStartedActivity();
        Activity pager = AppHost.track(Robolectric.buildActivity(SaleInfoPagerActivity.class, details)).setup().get();
        var title = (TextView) pager.findViewById(R.id.saleinfo_details_title);
        // Waits until the details show this marker's sale, so the route item applies to that sale.
        // A null title simply runs the wait to its 10 s end.
        AppHost.idleUntil(() -> title != null && marker.getTitle().contentEquals(title.getText()));
        // Finishing the screen right after the click returns to the map for the next marker.
        shadowOf(pager).clickMenuItem(R.id.sale_inroute_menu_item);
        pager.finish();
    }

    /** The status the app saved for the day of the sale shown under this marker title. */
    private SaleListing savedStatus(String title) {
        // Finds the marker by title, takes its sale from MapState.sales by marker id, and loads
        // that sale's saved status for the day the map shows.
        Marker marker = AppHost.googleMap(map).getMarkers().stream().filter(m -> m.getTitle().equals(title)).findFirst().get();
        SaleListing sale = (SaleListing) MapState.getInstance().sales.get(marker.getId());
        return MarkerDatabase.getInstance().loadStatus(sale, MapState.getInstance().getDay());
    }

    /** A listing under its own id, so its saved status (kept by url) meets no other test's listing. */
    private static void saleToday(String id, String title, double lat, double lng) throws Exception {
        StandInServer.addListing(new JSONObject().put("id", id).put("title", title).put("description", "Bikes and tools")
                .put("address", "5 Alder St").put("lat", lat).put("lng", lng)
                .put("date", MapState.weekdayStartSeconds(MapState.dayOfWeekOf(System.currentTimeMillis() / 1000))));
    }

    private void grantCrowdSourcePermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Play services delivering one detected transition to the registered PendingIntent. */
    private void transition(PendingIntent updates, int activity, int transition, long elapsedNanos) throws Exception {
        // The result travels in the extra Play services uses for transition results, with one
        // event stamped at the given elapsed time.
        updates.send(app, 0, new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT",
                new ActivityTransitionResult(List.of(new ActivityTransitionEvent(activity, transition, elapsedNanos)))));
        // The receiver's work on the main looper runs before the next transition is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In the car at home, five minutes' drive, a stop (walking about or not), back in the car; the stop's
     *  transitions are reported once it is over. */
    private void tripTo(PendingIntent updates, double lat, double lng, int stopSeconds, boolean walked) throws Exception {
        transition(updates, CAR, ENTER, SystemClock.elapsedRealtimeNanos());
        // Advancing the looper five minutes stands for the drive from home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        AppHost.setLocation(lat, lng);
        long now = SystemClock.elapsedRealtimeNanos();
        // For a 180 s stop: car exit at now minus 180 s, walking 60 s after the exit (now minus
        // 120 s), then car entry at now.
        transition(updates, CAR, EXIT, now - stopSeconds * 1_000_000_000L);
        if (walked) transition(updates, DetectedActivity.WALKING, ENTER, now - (stopSeconds - 60) * 1_000_000_000L);
        transition(updates, CAR, ENTER, now);
    }

    /** FCM handing a message or a new token to the app's messaging service. */
    private static void push(Intent message) {
        // The messaging service handles the intent, stops itself, and is then destroyed.
        var service = Robolectric.buildService(MyFirebaseMessagingService.class, message)
                .create().startCommand(0, 1);
        assertTrue(AppHost.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf()));
        service.destroy();
    }

    private Intent startedService(Class<?> service) {
        Intent started = shadowOf(app).getNextStartedService();
        // Takes the next started service each call and skips any of another class. It returns null
        // once none is left, and each call uses up what it reads.
        return started == null || started.getComponent().getClassName().equals(service.getName()) ? started : startedService(service);
    }

    private List<Marker> crowdMarkers() {
        return AppHost.googleMap(map).getMarkers().stream().filter(m -> CROWD_TITLE.equals(m.getTitle())).collect(Collectors.toList());
    }

    private static boolean near(LatLng point, double lat, double lng) {
        // The tolerance of 1e-6 degrees is about 0.1 m. A null point, such as no camera target
        // yet, never counts as near.
        return point != null && Math.abs(point.latitude - lat) < 1e-6 && Math.abs(point.longitude - lng) < 1e-6;
    }

    /**
     * The app's preferences file, opened with mode 0 (MODE_PRIVATE).
     */
    private SharedPreferences prefs() { return app.getSharedPreferences("YSTM_prefs", 0); }

    private static List<StandInServer.Request> listingRequests() {
        return StandInServer.requests().stream().filter(r -> r.path.startsWith("/listings.php?")).collect(Collectors.toList());
    }

    /** The crowd-source sale the app reported (a report carries a duration; a fetch does not). */
    private static StandInServer.Request report() {
        return StandInServer.requests().stream().filter(r -> r.path.equals("/cymemex.php") && r.body.contains("\"duration\""))
                .findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static List<CrowdSale> rows() {
        // The unchecked cast follows from getAll; the rows are read on a worker thread.
        return onWorker(() -> (List<CrowdSale>) dao().getAll());
    }

    private static CrowdSaleDao dao() { return MapState.getInstance().getDatabase().crowdSaleDao(); }

    /** Room refuses the main thread. */
    private static <T> T onWorker(Callable<T> work) {
        // Runs the work on a new thread and blocks the caller until it ends. Any failure, the
        // work's own included, comes back wrapped in IllegalStateException.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
