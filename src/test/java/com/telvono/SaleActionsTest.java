/*
 * Drives the map and sale-details screens under Robolectric to check what a user can do with one
 * sale: route it, optimize the route, colour its marker, rate and flag it, note it, navigate to
 * it, delete their own sale and open its photos. Each test seeds sales through AppHost or
 * StandInServer and launches the map. It waits for the expected marker count, then opens a sale by
 * tapping its marker and info window and building SaleInfoPagerActivity from the intent the map
 * started. A finished details screen's result code and intent are handed to the map's shadow by
 * hand. MapState is a process-wide singleton, so setUp and tearDown reset it around each test.
 */
package com.telvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import app.analytics.MicroGeoPoint;
import app.sales.MarkerDatabase;
import app.ui.ListingItem;
import app.ui.MapState;
import app.ui.MyRouteFragment;
import app.ui.SaleListing;

import com.google.android.gms.maps.model.Marker;
import com.telvono.imagepager.ImagePagerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import standin.StandInServer;

/** What the user does from a sale's details: route, colour, rating, note, navigation, removal, photos. */
@RunWith(RobolectricTestRunner.class)
public class SaleActionsTest {
    /**
     * The map activity from launchWithSales; openDetails reads the intents it starts, and
     * closeDetails feeds it results.
     */
    private Activity map;
    /**
     * The current details screen; each openDetails replaces it, and the rotation test swaps in the
     * recreated instance.
     */
    private AppCompatActivity details;
    /**
     * Kept so closeDetails can hand the same intent back as the request in receiveResult, as the
     * framework would pair them.
     */
    private Intent detailsIntent;
    /**
     * Captured when the test instance is built, which JUnit does before setUp runs, so tearDown
     * can put the default zone back whatever setUp or a test changed.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // The device's clock reads midday: the map's day (which turns at 16:00) is then the sale day the rating needs.
        AppHost.setClockToMidday();
        AppHost.boot();
        // Reset per test; request lookups and counts below assume the server's history starts
        // here.
        StandInServer.reset();
        // MapState outlives each test, so sales and route order from an earlier test would
        // otherwise leak into marker counts and route titles.
        MapState state = MapState.getInstance();
        state.sales.clear();
        state.reorderSales(new ArrayList<>());
        state.setRadius(0);
        state.setOffset(0);
        // This fix is the origin every directions request below must carry: 47.600,-122.300
        // appears there as origin=47.6,-122.3.
        AppHost.setLocation(47.600, -122.300);
    }

    @After
    public void tearDown() {
        // The route order is cleared again after the activities are closed, since the singleton
        // survives into the next test.
        AppHost.closeAll();
        MapState.getInstance().reorderSales(new ArrayList<>());
        TimeZone.setDefault(zone);
    }

    /**
     * count must equal the number of sales seeded for today; idleUntil's false on timeout fails
     * the assert here rather than in a later marker lookup.
     */
    private void launchWithSales(int count) {
        map = AppHost.launch(AppHost.launcherIntent());
        assertTrue(AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == count));
    }

    /**
     * Linear search by exact title: seeded titles must be distinct, and the first match wins.
     */
    private Marker marker(String title) {
        for (Marker marker : AppHost.googleMap(map).getMarkers()) {
            if (marker.getTitle().equals(title)) return marker;
        }
        // An AssertionError naming the title fails the test clearly instead of with a null pointer
        // later.
        throw new AssertionError("no marker " + title);
    }

    /** Taps the sale's marker and its info window, and follows into the details (until they are fully drawn). */
    private SaleListing openDetails(String title) {
        Marker marker = marker(title);
        AppHost.googleMap(map).clickMarker(marker);
        AppHost.googleMap(map).clickInfoWindow(marker);
        // getNextStartedActivity consumes the intent, so it is read once here and kept;
        // Robolectric does not start the activity itself, so it is built by hand on the next line.
        detailsIntent = shadowOf(map).getNextStartedActivity();
        details = AppHost.track(Robolectric.buildActivity(SaleInfoPagerActivity.class, detailsIntent)).setup().get();
        TextView shown = details.findViewById(R.id.saleinfo_details_title);
        // Waits until the title is both shown and equal to the one tapped, not merely present in
        // the layout.
        assertTrue(AppHost.idleUntil(() -> shown.isShown() && shown.getText().toString().equals(title)));
        settle(600);   // the menu, rating and note banner follow 500 ms later
        // The sales map is keyed by marker id, which ties the tapped marker to its listing.
        return (SaleListing) MapState.getInstance().sales.get(marker.getId());
    }

    /**
     * A pause, not a check: the condition turns true only as idleUntil lets uptime pass, and its
     * result is ignored.
     */
    private static void settle(long millis) {
        long until = SystemClock.uptimeMillis() + millis;
        AppHost.idleUntil(() -> SystemClock.uptimeMillis() >= until);
    }

    /** The toolbar's up arrow: the details close and the map gets their result. */
    private void closeDetails() {
        shadowOf(details).clickMenuItem(android.R.id.home);
        // The up arrow must finish the details; otherwise the result handed to the map below would
        // not reflect a real close.
        assertTrue(details.isFinishing());
        // Robolectric does not deliver results between activities, so the map's result handler is
        // fed the details' result here.
        shadowOf(map).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
    }

    /** Each sale's details, their route button, and back to the map. */
    private void addToRoute(String... titles) {
        // Titles are routed one at a time, each result reaching the map before the next marker
        // tap; the order given becomes the route order.
        for (String title : titles) {
            openDetails(title);
            details.findViewById(R.id.sale_inroute_menu_item).performClick();
            closeDetails();
        }
    }

    private Menu toolbarMenu() {
        return ((Toolbar) details.findViewById(R.id.saleinfo_toolbar)).getMenu();
    }

    /**
     * Asserting first makes a missing dialog fail here rather than as a null pointer; the cast
     * assumes an androidx AlertDialog.
     */
    private static AlertDialog latestDialog() {
        assertNotNull(ShadowDialog.getLatestDialog());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A tap on a button of the dialog on top; the dialog hands the tap on through the main looper. */
    private static void clickDialogButton(int which) {
        latestDialog().getButton(which).performClick();
        // Idling the main looper lets the dialog's posted click handler run before the caller
        // checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(List<SaleListing> sales) {
        List<String> titles = new ArrayList<>();
        for (SaleListing sale : sales) titles.add(sale.data.title);
        return titles;
    }

    /** The map's list, on its "My Route" tab. */
    private ListView openRouteTab() {
        // Page 1 of the listings pager is the My Route tab; its list is built later, so the wait
        // below polls for it, and the return is null if that wait timed out.
        map.findViewById(R.id.list_button).performClick();
        ((ViewPager) map.findViewById(R.id.listings_pager)).setCurrentItem(1);
        AppHost.idleUntil(() -> map.findViewById(R.id.myroute_list) != null);
        return map.findViewById(R.id.myroute_list);
    }

    private static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Strips the row number the adapter prefixes: "2.  Far sale" becomes "Far sale".
            titles.add(((ListingItem) list.getAdapter().getItem(i)).getTitle().replaceFirst("^\\d+\\.\\s+", ""));   // "1.  Title"
        }
        return titles;
    }

    /**
     * The loop keeps overwriting found, so it returns the latest request whose path starts with
     * the prefix, or null if none; prefix matching lets query strings follow.
     */
    private static StandInServer.Request lastRequestTo(String path) {
        StandInServer.Request found = null;
        for (StandInServer.Request r : StandInServer.requests()) if (r.path.startsWith(path)) found = r;
        return found;
    }

    @Test
    public void addingASaleToTheRouteFromItsDetailsPutsItInMyRoute() throws Exception {
        AppHost.addSaleToday("Garage sale", "Tools and toys", "12 Oak St", 47.61, -122.33);
        AppHost.addSaleToday("Moving sale", "Furniture and lamps", "40 Pine Ave", 47.62, -122.31);
        launchWithSales(2);
        openDetails("Moving sale");

        details.findViewById(R.id.sale_inroute_menu_item).performClick();

        // The route is checked in MapState right after the tap, before the map gets the details'
        // result.
        assertEquals(List.of("Moving sale"), titles(MapState.getInstance().getSalesForCurrentDay()));
        closeDetails();
        ListView route = openRouteTab();
        assertTrue(AppHost.idleUntil(() -> route.getAdapter() != null && route.getAdapter().getCount() == 1));
        assertEquals(List.of("Moving sale"), rowTitles(route));
    }

    @Test
    public void optimizingTheRouteReordersItDrawsTheDirectionsAndShowsTheDistance() throws Exception {
        // All three sales share the origin's longitude and lie north of it at 47.640, 47.605 and
        // 47.650; they are routed in the order Far, Near, End.
        AppHost.addSaleToday("Far sale", "Books", "1 Far Rd", 47.640, -122.300);
        AppHost.addSaleToday("Near sale", "Lamps", "2 Near Rd", 47.605, -122.300);
        AppHost.addSaleToday("End sale", "Tools", "3 End Rd", 47.650, -122.300);
        launchWithSales(3);
        addToRoute("Far sale", "Near sale", "End sale");
        ListView route = openRouteTab();
        AppHost.idleUntil(() -> route.getAdapter() != null && route.getAdapter().getCount() == 3);
        assertEquals(List.of("Far sale", "Near sale", "End sale"), rowTitles(route));

        // With false, the last routed sale, End at 47.65, is the destination and Far and Near go
        // as waypoints in route order.
        routeTab().optimizeRoute(false);   // one way: from here past the waypoints to the last sale
        TextView header = map.findViewById(R.id.myroute_details);
        assertTrue(AppHost.idleUntil(() -> header.getText().toString().startsWith("Distance")));

        // %7C is the URL-encoded '|' separating the waypoint list: optimize:true|Far|Near.
        assertTrue(lastRequestTo("/maps/api/directions/json?origin=47.6,-122.3&destination=47.65,-122.3").path
                .contains("waypoints=optimize:true%7C47.64,-122.3%7C47.605,-122.3"));
        // The optimized reply moves Near ahead of Far while End stays last, in MapState and in the
        // list rows alike.
        assertEquals(List.of("Near sale", "Far sale", "End sale"), titles(MapState.getInstance().getSalesForCurrentDay()));
        assertEquals(List.of("Near sale", "Far sale", "End sale"), rowTitles(route));
        assertEquals("Distance: 3.45 mi\nDuration: 8 min", header.getText().toString());
        // Latitudes are rounded to thousandths, so 47.6, 47.605, 47.64 and 47.65 become 47600,
        // 47605, 47640 and 47650: the line must pass origin, Near, Far, End in that order.
        assertTrue("directions line from here through the stops in their new order", AppHost.googleMap(map).getPolylines().stream().anyMatch(line ->
                line.getPoints().stream().map(p -> Math.round(p.latitude * 1000)).collect(Collectors.toList()).equals(List.of(47600L, 47605L, 47640L, 47650L))));
    }

    /**
     * Finds the My Route tab among the listings container's child fragments; the last match wins,
     * and it is null until the tab exists, so call it after openRouteTab.
     */
    private MyRouteFragment routeTab() {
        MyRouteFragment routeTab = null;
        for (Fragment f : ((AppCompatActivity) map).getSupportFragmentManager().findFragmentById(R.id.listings_container)
                .getChildFragmentManager().getFragments()) {
            if (f instanceof MyRouteFragment) routeTab = (MyRouteFragment) f;
        }
        return routeTab;
    }

    /**
     * Counts every recorded request asking for an optimized route, whatever its origin or
     * destination.
     */
    private long optimizeRequests() {
        return StandInServer.requests().stream().filter(r -> r.path.contains("waypoints=optimize:true")).count();
    }

    @Test
    public void aRoundTripThroughTheOnlySaleVisitsIt() throws Exception {
        AppHost.addSaleToday("Moving sale", "Furniture and lamps", "40 Pine Ave", 47.62, -122.31);
        launchWithSales(1);
        addToRoute("Moving sale");
        openRouteTab();
        // The count before the tap is the baseline, so requests from routing the sale cannot
        // satisfy the wait below.
        long asked = optimizeRequests();

        routeTab().optimizeRoute(true);   // a round trip: from here past the sale and back
        assertTrue(AppHost.idleUntil(() -> optimizeRequests() > asked));
        // A round trip sends the current fix as both origin and destination, with the only sale as
        // the sole waypoint.
        assertTrue(lastRequestTo("/maps/api/directions/json?origin=47.6,-122.3&destination=47.6,-122.3").path
                .contains("waypoints=optimize:true%7C47.62,-122.31"));
    }

    @Test
    public void leavingBeforeTheOptimizedRouteArrivesKeepsTheAppUp() throws Exception {
        AppHost.addSaleToday("Garage sale", "Tools and toys", "12 Oak St", 47.61, -122.33);
        AppHost.addSaleToday("Moving sale", "Furniture and lamps", "40 Pine Ave", 47.62, -122.31);
        launchWithSales(2);
        addToRoute("Garage sale", "Moving sale");
        long asked = optimizeRequests();

        // The route button starts an optimize request for the two routed sales.
        map.findViewById(R.id.route_button).performClick();   // My Route, optimized
        AppHost.closeAll();   // the user leaves the app at once
        // The request must have gone out, or the test would not exercise a reply arriving after
        // the screens closed.
        assertTrue(AppHost.idleUntil(() -> optimizeRequests() > asked));
        // The test passes if nothing throws while the late reply is handled.
        settle(1000);   // the reply reaches the route screen that is gone
    }

    /** The toolbar's colour button, then a colour of its popup (the free list: Red, Blue, Green, Yellow, More Colors...). */
    private void pickColour(int index, String name) {
        details.findViewById(R.id.sale_markercolor_menu_item).performClick();
        PopupMenu colours = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(name, colours.getMenu().getItem(index).getTitle().toString());
        // The listener is called directly with the item, skipping the popup's own touch handling.
        shadowOf(colours).getOnMenuItemClickListener().onMenuItemClick(colours.getMenu().getItem(index));
    }

    @Test
    public void aChosenMarkerColourIsSavedForTheDayAndMoreColoursOffersTheSubscription() throws Exception {
        AppHost.addSaleToday("Moving sale", "Furniture and lamps", "40 Pine Ave", 47.62, -122.31);
        launchWithSales(1);
        SaleListing sale = openDetails("Moving sale");
        // The day is read after the details open; colours are saved per sale and per day.
        int day = MapState.getInstance().getDay();

        pickColour(1, "Blue");
        assertTrue(AppHost.idleUntil(() -> MarkerDatabase.getInstance().getMarkerOrDefault(sale, day).data.color == Color.BLUE));

        pickColour(4, "More Colors...");
        // After More Colors..., the saved colour must still be Blue once any worker has had time
        // to write.
        settle(500);   // time for a colour worker to write
        assertEquals(Color.BLUE, MarkerDatabase.getInstance().getMarkerOrDefault(sale, day).data.color);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);   // "Subscribe..."
        // Choosing to subscribe finishes the details; the map, given their result, starts
        // SubscriptionActivity.
        assertTrue(details.isFinishing());
        shadowOf(map).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratingAndFlaggingASaleReachTheServer() throws Exception {
        String id = AppHost.addSaleToday("Moving sale", "Furniture and lamps", "40 Pine Ave", 47.62, -122.31);
        launchWithSales(1);
        openDetails("Moving sale");
        String url = "https://listings.example/userlisting.html?id=" + id;

        details.findViewById(R.id.social_fab).performClick();
        ((RatingBar) details.findViewById(R.id.saleinfo_social_rating_bar)).setRating(4f);
        assertTrue(AppHost.idleUntil(() -> lastRequestTo("/social.php") != null));
        JSONObject rated = new JSONObject(lastRequestTo("/social.php").body);
        assertEquals(8, rated.getInt("rating"));
        // -1 in last_rating marks that the sale had no earlier rating; error_type is the string
        // "null", not a JSON null.
        assertEquals(-1, rated.getInt("last_rating"));
        assertEquals("null", rated.getString("error_type"));
        assertEquals(url, rated.getString("url"));
        TextView count = details.findViewById(R.id.saleinfo_num_ratings);
        // The count label reads "(1)" once the single rating is shown.
        assertTrue(AppHost.idleUntil(() -> count.getText().toString().equals("(1)")));

        details.findViewById(R.id.saleinfo_social_segment_inaccurate).performClick();
        // Exactly two social requests: the rating, then the flag.
        assertTrue(AppHost.idleUntil(() -> StandInServer.requests().stream().filter(r -> r.path.startsWith("/social.php")).count() == 2));
        JSONObject flagged = new JSONObject(lastRequestTo("/social.php").body);
        assertEquals("inaccurate", flagged.getString("error_type"));
        // The flag request carries the earlier rating, 8, as last_rating.
        assertEquals(8, flagged.getInt("last_rating"));
        assertEquals("\u26a0 Location may not be accurate", ((TextView) details.findViewById(R.id.saleinfo_location_alert)).getText().toString());
    }

    @Test
    public void aNoteAddedToASaleIsKeptAndShown() throws Exception {
        String id = AppHost.addSaleToday("Moving sale", "Furniture and lamps", "40 Pine Ave", 47.62, -122.31);
        launchWithSales(1);
        openDetails("Moving sale");

        // Runs the menu item's action as a tap on the toolbar item would.
        toolbarMenu().performIdentifierAction(R.id.saleinfo_add_note_menu_item, 0);
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog note = latestDialog();
        ((EditText) note.findViewById(R.id.note_stickynote)).setText("Ask about the oak desk");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);   // "Save"

        String url = "https://listings.example/userlisting.html?id=" + id;
        // Notes are stored under the listing URL, not the marker id.
        assertTrue(AppHost.idleUntil(() -> "Ask about the oak desk".equals(MarkerDatabase.getInstance().getNotes(url))));
        ViewGroup page = details.findViewById(R.id.saleinfolayout);
        // The banner is taken as the last child of the page layout, where it is added on top.
        TextView banner = (TextView) page.getChildAt(page.getChildCount() - 1);   // the note banner, added over the page
        assertTrue(AppHost.idleUntil(() -> banner.getText().toString().equals("Ask about the oak desk")));
    }

    @Test
    public void turningTheDeviceWithTheNoteOpenKeepsTheDetailsUp() throws Exception {
        AppHost.addSaleToday("Moving sale", "Furniture and lamps", "40 Pine Ave", 47.62, -122.31);
        launchWithSales(1);
        openDetails("Moving sale");
        toolbarMenu().performIdentifierAction(R.id.saleinfo_add_note_menu_item, 0);
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        // The details are recreated while the note dialog is up, as a rotation would do.
        details = (AppCompatActivity) AppHost.recreate(details);
        settle(600);

        assertFalse(details.isFinishing());
        // After recreation no fragment tagged NoticeDialogFragment remains.
        assertEquals(null, details.getSupportFragmentManager().findFragmentByTag("NoticeDialogFragment"));
    }

    @Test
    public void navigatingToTheAddressStartsGoogleNavigation() throws Exception {
        AppHost.addSaleToday("Moving sale", "Furniture and lamps", "40 Pine Ave", 47.62, -122.31);
        launchWithSales(1);
        openDetails("Moving sale");

        details.findViewById(R.id.nav_fab).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);   // "Navigate to Address"

        Intent nav = shadowOf(details).getNextStartedActivity();
        // The address goes into the query with spaces as '+': "40 Pine Ave" becomes 40+Pine+Ave.
        assertEquals("google.navigation:q=40+Pine+Ave", nav.getData().toString());
        // The intent is pinned to the Google Maps app package.
        assertEquals("com.google.android.apps.maps", nav.getPackage());
    }

    @Test
    public void removingTheUsersOwnSaleDeletesItOnTheServerAndFromTheMap() throws Exception {
        String id = AppHost.addSaleToday("My yard sale", "Baby clothes", "9 Cedar Ln", 47.62, -122.31);
        AppHost.addSaleToday("Garage sale", "Tools and toys", "12 Oak St", 47.61, -122.33);
        // Builds a listing with the seeded sale's position, title, description, address and URL,
        // so the database entry matches the marker the map shows.
        SaleListing mine = new SaleListing(new MicroGeoPoint(47.62, -122.31), "My yard sale", "Baby clothes", "9 Cedar Ln",
                "https://listings.example/userlisting.html?id=" + id);
        mine.data.createdByMe = true;   // as the app keeps a sale the user posted
        // Saved under today's day of week, derived from the current time in seconds.
        MarkerDatabase.getInstance().saveForDay(mine, MapState.dayOfWeekOf(System.currentTimeMillis() / 1000), -1);
        launchWithSales(2);
        openDetails("Garage sale");
        // The delete item is shown only for a sale flagged createdByMe; the other sale must not
        // offer it.
        assertFalse(toolbarMenu().findItem(R.id.saleinfo_delete_sale_menu_item).isVisible());
        closeDetails();

        openDetails("My yard sale");
        assertTrue(toolbarMenu().findItem(R.id.saleinfo_delete_sale_menu_item).isVisible());
        toolbarMenu().performIdentifierAction(R.id.saleinfo_delete_sale_menu_item, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);   // "Yes"

        assertTrue(AppHost.idleUntil(() -> details.isFinishing()));
        JSONObject sent = new JSONObject(lastRequestTo("/postingusersale_update.php").body);
        assertEquals("https://listings.example/userlisting.html?id=" + id, sent.getString("url"));
        assertTrue(sent.getBoolean("delete"));
        // The result asks the map for a full redraw, which is how the deleted marker leaves the
        // map.
        assertTrue(shadowOf(details).getResultIntent().getBooleanExtra("requireFullMapRedraw", false));
        shadowOf(map).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        assertTrue(AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 1));
        assertEquals("Garage sale", AppHost.googleMap(map).getMarkers().get(0).getTitle());
    }

    /** Threads of scheduled executors, each waiting for its next task. */
    private static long schedulerThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue"))).count();
    }

    @Test
    public void aListingFromAnotherSiteShowsItsOwnPage() throws Exception {
        // The listing's date is the start, in seconds, of today's weekday, so it counts as today's
        // sale; its href points at another site.
        StandInServer.addListing(new JSONObject().put("title", "Barn sale").put("description", "Tools").put("address", "7 Farm Rd")
                .put("date", MapState.weekdayStartSeconds(MapState.dayOfWeekOf(System.currentTimeMillis() / 1000)))
                .put("lat", 47.63).put("lng", -122.34).put("href", "https://sales.example/barn-sale.html"));
        launchWithSales(1);
        AppHost.googleMap(map).clickMarker(marker("Barn sale"));
        AppHost.googleMap(map).clickInfoWindow(marker("Barn sale"));
        // Built as in openDetails but without the title wait, since this sale's details are a web
        // page.
        details = AppHost.track(Robolectric.buildActivity(SaleInfoPagerActivity.class, shadowOf(map).getNextStartedActivity())).setup().get();
        WebView page = details.findViewById(R.id.webview);
        // Polls the WebView shadow until the listing's own href has been loaded.
        assertTrue(AppHost.idleUntil(() -> "https://sales.example/barn-sale.html".equals(shadowOf(page).getLastLoadedUrl())));
    }

    @Test
    public void aTappedPhotoOpensFullScreenWithPhotosPastTheFreeSixLocked() throws Exception {
        List<String> files = List.of("a.jpg", "b.jpg", "c.jpg", "d.jpg", "e.jpg", "f.jpg", "g.jpg", "h.jpg");
        StandInServer.addListing(new JSONObject().put("title", "Estate sale").put("description", "China").put("address", "3 Birch Rd")
                .put("date", MapState.weekdayStartSeconds(MapState.dayOfWeekOf(System.currentTimeMillis() / 1000)))
                .put("lat", 47.63).put("lng", -122.34)
                .put("media", new JSONObject().put("dir", "u77").put("media", new org.json.JSONArray(files)).toString()));
        launchWithSales(1);
        // Baseline taken after the map is up, so only threads started by the details are judged.
        long schedulers = schedulerThreads();
        openDetails("Estate sale");
        // Once the details settle, the scheduler thread count must be back to the baseline or
        // lower.
        assertTrue("the thumbnails' pause leaves no thread behind", AppHost.idleUntil(() -> schedulerThreads() <= schedulers));

        LinearLayout thumbs = details.findViewById(R.id.images_layout);
        // The details show only initialPageLimit thumbnails even though the listing has eight
        // photos.
        assertEquals(ImagePagerActivity.initialPageLimit, thumbs.getChildCount());
        thumbs.getChildAt(0).findViewById(R.id.sale_image).performClick();
        Intent full = shadowOf(details).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), full.getComponent().getClassName());
        // The viewer receives all eight photo URLs, not just the thumbnails shown.
        ArrayList<String> urls = full.getStringArrayListExtra("image_urls");
        assertEquals(8, urls.size());
        // Each URL joins the bucket path, the media dir u77 and the file name.
        assertEquals("https://s3.us-east-2.amazonaws.com/listings.example/u77/a.jpg", urls.get(0));
        assertEquals(urls.get(0), full.getStringExtra("selected_image_url"));

        AppCompatActivity viewer = AppHost.track(Robolectric.buildActivity(ImagePagerActivity.class, full)).setup().get();
        ViewPager2 pages = viewer.findViewById(R.id.viewPager);
        Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.subscribe_menu_item).isVisible());
        // Page 6 is the seventh photo, the first past the free six (pages 0 to 5).
        pages.setCurrentItem(6, false);
        RecyclerView rv = (RecyclerView) pages.getChildAt(0);
        assertTrue(AppHost.idleUntil(() -> rv.findViewHolderForAdapterPosition(6) != null));
        TextView locked = rv.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.subscribe_text);
        assertEquals(View.VISIBLE, locked.getVisibility());
        // "2 more" is the eight photos less the free six; the title below counts from one, giving
        // "7 of 8".
        assertEquals("View 2 more photos", locked.getText().toString());
        assertTrue(menu.findItem(R.id.subscribe_menu_item).isVisible());
        assertEquals("7 of 8", viewer.getSupportActionBar().getTitle().toString());
        // Pages 5 down to 0 are visited after the locked pages, so their holders may be rebound
        // from a page that showed the lock; each must hide it.
        pages.setCurrentItem(7, false);   // back over the free photos: pages that showed a lock show none now
        for (int p = 5; p >= 0; p--) {
            // Copied into an effectively final local so the lambda below can capture it.
            int page = p;
            pages.setCurrentItem(page, false);
            assertTrue(AppHost.idleUntil(() -> rv.findViewHolderForAdapterPosition(page) != null));
            assertEquals(View.GONE, rv.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.subscribe_text).getVisibility());
        }
    }
}
