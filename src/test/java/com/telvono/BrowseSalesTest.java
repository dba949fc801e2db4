/*
 * Robolectric tests that launch the app through AppHost as the launcher would and check what
 * StandInServer's listings become: map markers and list rows, radius and day changes, a saved
 * marker colour, the bottom banner, search, recreation, row taps and the offline case. setUp
 * clears the server and the MapState singleton's sales and seeds two of today's listings near a
 * GPS fix. tearDown closes every launched screen, because AppHost keeps them in a static list.
 * Loading runs in the background, so nearly every step waits with AppHost.idleUntil, which
 * advances the main looper and also lets wall-clock time pass.
 */
package com.telvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.MicroGeoPoint;
import app.sales.MarkerDatabase;
import app.ui.MapState;
import app.ui.SaleListing;
import com.telvono.ads.MapAdView;
import subscription.SubscriptionManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseSalesTest {
    /**
     * The map screen of the current test, set by each test or by launchWithBanner and read by
     * openList and launchWithBanner.
     */
    private Activity map;

    @Before
    public void setUp() throws Exception {
        // The server must be running before reset clears its listings and its request log.
        AppHost.boot();
        StandInServer.reset();
        // MapState is a process-wide singleton, so sales from an earlier test would otherwise
        // still be held.
        MapState.getInstance().sales.clear();
        AppHost.setLocation(47.615, -122.32);
        // Both seeded sales lie close to the fix, so the first radius keeps them.
        AppHost.addSaleToday("Garage sale", "Tools and toys", "12 Oak St", 47.61, -122.33);
        AppHost.addSaleToday("Moving sale", "Furniture and lamps", "40 Pine Ave", 47.62, -122.31);
    }

    @After
    public void tearDown() {
        // Without this, screens launched here would stay alive in AppHost's static list into the
        // next test.
        AppHost.closeAll();
    }

    /**
     * Opens the listings panel and waits until its adapter holds the two seeded sales. It returns
     * even if the wait runs out, so callers check the count themselves. Call it before narrowing
     * the list, or the wait for two items only ends on timeout.
     */
    private RecyclerView openList() {
        map.findViewById(R.id.list_button).performClick();
        RecyclerView list = map.findViewById(R.id.listings_list);
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        return list;
    }

    /**
     * Reads only the rows laid out as child views, not every adapter item, and keeps their screen
     * order. That order is not fixed, so callers find a sale by its title.
     */
    private static List<String> rowTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The farm sale is 0.235 degrees of latitude north of the fix, about 26 km or 16 miles. That
     * puts it inside the first radius but outside 10 miles, so the marker count goes from 3 to 2.
     */
    @Test
    public void todaysSalesAppearAsMarkersAndListRows() throws Exception {
        AppHost.addSaleToday("Farm sale", "Hay", "9 Farm Rd", 47.85, -122.32);   // about 16 miles away
        map = AppHost.launch(AppHost.launcherIntent());
        assertTrue(AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 3));   // within the first 50 miles
        // Waiting past 700 ms of wall time keeps the radius change's refresh from falling inside
        // the 500 ms window and being dropped.
        long shown = System.currentTimeMillis();   // the list drops a refresh within 500 ms of the last one
        AppHost.idleUntil(() -> System.currentTimeMillis() - shown > 700);

        // Settings, "Search Radius", 10 miles: the feed is asked again and leaves the farm sale out.
        map.findViewById(R.id.change_radius_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 of the radius dialog is 10 miles, so the feed is fetched again and returns only
        // the two nearby sales.
        assertTrue(AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 2));
        assertTrue(StandInServer.requests().stream().anyMatch(r -> r.path.endsWith("&radius=10")));

        List<String> markerTitles = new ArrayList<>();
        for (Marker marker : AppHost.googleMap(map).getMarkers()) markerTitles.add(marker.getTitle());
        assertEquals(2, markerTitles.size());
        assertTrue(markerTitles.contains("Garage sale") && markerTitles.contains("Moving sale"));
        // The first request is the launch fetch, and its query starts with the fix from setUp
        // followed by the day.
        assertTrue(StandInServer.requests().get(0).path.startsWith("/listings.php?lat=47.615&lng=-122.32&day="));

        // The list holds the narrowed feed, not the first fetch's three sales.
        RecyclerView list = openList();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * The next weekday wraps with % 7: a day index of 6 gives 0.
     */
    @Test
    public void choosingAnotherDayShowsThatDaysSales() throws Exception {
        int otherDay = (MapState.dayOfWeekOf(System.currentTimeMillis() / 1000) + 1) % 7;
        // The listing is dated at the start of that other weekday, so the feed serves it only when
        // that day is asked for.
        StandInServer.addListing(new JSONObject().put("title", "Church rummage sale").put("description", "Books")
                .put("address", "7 Elm St").put("date", MapState.weekdayStartSeconds(otherDay)).put("lat", 47.6).put("lng", -122.3));
        map = AppHost.launch(AppHost.launcherIntent());
        AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 2);

        ((Spinner) map.findViewById(R.id.day_spinner)).setSelection(otherDay);
        AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 1);

        assertEquals(otherDay, MapState.getInstance().getDay());
        assertEquals("Church rummage sale", AppHost.googleMap(map).getMarkers().get(0).getTitle());
        // The trailing "&" makes the match the whole day value, not the first digit of a longer
        // one.
        assertTrue(StandInServer.requests().get(StandInServer.requests().size() - 1).path.contains("&day=" + otherDay + "&"));
    }

    /**
     * NATIVE graphics mode makes marker icons real bitmaps, so their pixels can be read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void colourSavedForTheDayPaintsTheMarker() throws Exception {
        String id = AppHost.addSaleToday("Estate sale", "China", "3 Birch Rd", 47.63, -122.34);
        int day = MapState.dayOfWeekOf(System.currentTimeMillis() / 1000);
        // The url joins the server's id to the form the feed's listing urls take, so the saved
        // colour applies to this listing.
        SaleListing saved = new SaleListing(new MicroGeoPoint(47.63, -122.34), "Estate sale", "China", "3 Birch Rd",
                "https://listings.example/userlisting.html?id=" + id);
        saved.data.color = Color.BLUE;
        MarkerDatabase.getInstance().saveForDay(saved, day, -1);

        map = AppHost.launch(AppHost.launcherIntent());
        // Three markers: the two from setUp plus the estate sale.
        AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 3);

        for (Marker marker : AppHost.googleMap(map).getMarkers()) {
            Bitmap icon = marker.getIcon().getBitmap();
            // A third of the way down the icon is inside the coloured head. OR-ing in 0xFF000000
            // makes the alpha opaque so the sample can match an opaque Color constant. Every other
            // sale stays the default red.
            int pixel = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 3);
            assertEquals(marker.getTitle(), marker.getTitle().equals("Estate sale") ? Color.BLUE : Color.RED, pixel | 0xFF000000);
        }
    }

    @Test
    public void theBottomBannerShowsTheAdOnlyWithoutAccessAndThePartnersBannerStaysClosed() throws Exception {
        // The href and the media listingUrl make this the partner's sale, whose details screen
        // also carries the partner banner.
        StandInServer.addListing(new JSONObject().put("title", "Tag sale").put("description", "Lamps").put("address", "5 Ash St")
                .put("date", MapState.weekdayStartSeconds(MapState.dayOfWeekOf(System.currentTimeMillis() / 1000))).put("lat", 47.6).put("lng", -122.3)
                .put("href", "https://listings.example/userlisting.html?id=5&s=tl").put("media", "{\"listingUrl\":\"https://partner.example/sale?id=5\"}"));
        MapAdView banner = launchWithBanner();   // the server's mode 1: AdMob's banner for a user without access
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(((ViewGroup) banner.findViewById(R.id.top_layout)).getChildAt(1) instanceof AdView);

        // The local subscription grants access, so the next launch hides the ad banner.
        SubscriptionManager.recordLocalSubscription(map);
        assertEquals(View.GONE, launchWithBanner().getVisibility());

        // From here on the server tells the app to show the partner banner to every user.
        StandInServer.setBannerMode(2);   // the partner's banner, for every user
        MapAdView partner = launchWithBanner();
        assertEquals(View.VISIBLE, partner.getVisibility());
        assertEquals(View.VISIBLE, partner.findViewById(R.id.gsalr_layout).getVisibility());
        for (Marker marker : AppHost.googleMap(map).getMarkers()) if (marker.getTitle().equals("Tag sale")) AppHost.googleMap(map).clickInfoWindow(marker);
        // The info-window click only records the start intent, so the details screen is built from
        // it by hand.
        Activity details = AppHost.track(Robolectric.buildActivity(SaleInfoPagerActivity.class, shadowOf(map).getNextStartedActivity())).setup().get();
        assertTrue(AppHost.idleUntil(() -> details.findViewById(R.id.saleinfo_ad_banner).isShown()));   // the partner's sale shows it too
        partner.findViewById(R.id.close_btn).performClick();
        assertTrue(AppHost.idleUntil(() -> partner.getVisibility() == View.INVISIBLE));
        assertEquals(View.GONE, launchWithBanner().getVisibility());   // closed: hidden at the next start
    }

    /**
     * Launches a fresh map each time and waits for three markers (the setUp pair plus the Tag
     * sale), so it only fits that test. The extra idle runs work the banner posted after the
     * markers appeared.
     */
    private MapAdView launchWithBanner() {
        map = AppHost.launch(AppHost.launcherIntent());
        assertTrue(AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 3));
        shadowOf(Looper.getMainLooper()).idle();
        return map.findViewById(R.id.map_ad_banner);
    }

    /**
     * The query is lowercase and the description reads "Furniture and lamps", so the filter
     * ignores case. setQuery with submit false filters as the text changes.
     */
    @Test
    public void searchNarrowsTheList() {
        map = AppHost.launch(AppHost.launcherIntent());
        AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 2);
        RecyclerView list = openList();

        ((SearchView) map.findViewById(R.id.listing_searchview)).setQuery("furniture", false);
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 1);

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("furniture", MapState.getInstance().getFilterText());
        assertEquals(1, rowTitles(list).size());
        // Only the row's ending is compared, so text placed before the title does not matter.
        assertTrue(rowTitles(list).get(0).endsWith("Moving sale"));
    }

    /**
     * The 700 ms wait lets the launch refresh settle before recreation. The recreated screen must
     * rebuild markers and list from its saved state.
     */
    @Test
    public void afterTheScreenIsRecreatedTheListStillShowsTheSales() {
        map = AppHost.launch(AppHost.launcherIntent());
        AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 2);
        long shown = System.currentTimeMillis();   // the list drops a refresh within 500 ms of the last one
        AppHost.idleUntil(() -> System.currentTimeMillis() - shown > 700);
        map = AppHost.recreate(map);   // a rotation: the list's pages come back from the saved state
        AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 2);

        assertEquals(2, openList().getAdapter().getItemCount());
    }

    @Test
    public void tappingARowSelectsItsSaleOnTheMap() {
        map = AppHost.launch(AppHost.launcherIntent());
        AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 2);
        RecyclerView list = openList();
        List<String> titles = rowTitles(list);
        // Row order is not fixed, so the Moving sale row is found by its title.
        int row = titles.get(0).endsWith("Moving sale") ? 0 : 1;

        list.getChildAt(row).performClick();
        // Tapping a row hides the list panel as INVISIBLE and shows that sale's info window on the
        // map.
        AppHost.idleUntil(() -> map.findViewById(R.id.listings_container).getVisibility() == View.INVISIBLE);

        for (Marker marker : AppHost.googleMap(map).getMarkers()) {
            assertEquals(marker.getTitle().equals("Moving sale"), marker.isInfoWindowShown());
        }
        assertEquals(View.INVISIBLE, map.findViewById(R.id.listings_container).getVisibility());
    }

    @Test
    public void withoutNetworkTheMapStaysUpAndSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        map = AppHost.launch(AppHost.launcherIntent());
        AppHost.idleUntil(() -> AppHost.googleMap(map) != null);

        assertFalse(map.isFinishing());
        assertTrue(AppHost.googleMap(map).getMarkers().isEmpty());
        // An empty request log shows that no fetch was even tried.
        assertTrue(StandInServer.requests().isEmpty());
        assertTrue(hasButtonWithText((ViewGroup) map.findViewById(R.id.mainlayout), "No network connection: cannot load sales"));
    }

    /**
     * Looks only at direct children of the group, not nested ones, and compares the button's
     * CharSequence text with contentEquals.
     */
    private static boolean hasButtonWithText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) return true;
        }
        return false;
    }
}
