package com.telvono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;
import app.analytics.*;
import app.sales.*;
import app.ui.MapState;
import app.ui.SaleListing;
import subscription.SubscriptionManager;
import com.android.billingclient.api.*;
import com.google.android.gms.auth.api.signin.*;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.mobeta.android.dslv.DragSortListView;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import standin.StandInServer;

/** Settings drawer, keyword colours, sign-in and route sync, subscription, promotion, opt-in, tutorials, rating. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndSyncTest {
    /**
     * The account GoogleSignIn.signInForTest hands to the sign-in flow; its id token, id and
     * display name are what the tests later find in the tokens request, in the "google_plus_id"
     * pref and in the account status text.
     */
    private static final GoogleSignInAccount ACCOUNT =
            new GoogleSignInAccount("google-id-token-1", "account-1", "pat@example.com", "Pat Shopper", null);
    /**
     * Current map screen; launchMap and the relaunches in tests overwrite it, so helpers always
     * act on the latest one.
     */
    private Activity map;

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
        StandInServer.reset();
        // Purchases registered by an earlier test would otherwise grant access here.
        BillingClient.clearTestPurchases();
        // The default night mode is static for the process, so a test that switches to night would
        // leak into the next.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Singletons outlive a test: no sales, no route, no tokens, access read again from this install's prefs.
        MapState.getInstance().sales.clear();
        MapState.getInstance().reorderSales(new ArrayList<>());
        // Null tokens start each test signed out; signIn waits for a server token to appear.
        ServerSync.getInstance().setGoogleToken(null);
        ServerSync.getInstance().setServerToken(null);
        new SubscriptionManager(app());
        // The device sits between the two sales, near both of them.
        AppHost.setLocation(47.615, -122.32);
        // Most tests count on exactly these two markers, as in launchMap(2).
        AppHost.addSaleToday("Garage sale", "Tools and toys", "12 Oak St", 47.61, -122.33);
        AppHost.addSaleToday("Moving sale", "Furniture and lamps", "40 Pine Ave", 47.62, -122.31);
    }

    @After
    public void tearDown() {
        AppHost.closeAll();
        // Cleared again so no purchase or night mode set by this test reaches the next one.
        BillingClient.clearTestPurchases();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static Application app() { return RuntimeEnvironment.getApplication(); }
    /**
     * The app's settings prefs; tests read keys such as "mapTiles", "style", "declutter" and
     * "localSubscriptionTime" from it.
     */
    private static SharedPreferences prefs() { return app().getSharedPreferences("YSTM_prefs", 0); }

    /**
     * Launches from the launcher intent and asserts the map shows exactly the expected number of
     * markers; called again, it models a new start of the app.
     */
    private void launchMap(int sales) {
        map = AppHost.launch(AppHost.launcherIntent());
        assertTrue(AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == sales));
    }

    /**
     * No waiting here: the markers must already be there, and the first one with the title wins.
     */
    private Marker marker(String title) {
        return AppHost.googleMap(map).getMarkers().stream().filter(m -> m.getTitle().equals(title)).findFirst().orElseThrow(AssertionError::new);
    }

    /**
     * The sales map's values are untyped, hence the cast through Collection; fails with an
     * AssertionError when no sale has the title.
     */
    private static SaleListing sale(String title) {
        return ((java.util.Collection<?>) MapState.getInstance().sales.values()).stream().map(s -> (SaleListing) s)
                .filter(s -> s.data.title.equals(title)).findFirst().orElseThrow(AssertionError::new);
    }

    /**
     * Samples the pixel centred horizontally, a third of the way down, then forces full alpha so
     * it compares with opaque colours: a sampled 0x80FF0000 becomes 0xFFFF0000, which equals
     * Color.RED.
     */
    private static int iconColour(Marker marker) {
        Bitmap icon = marker.getIcon().getBitmap();   // the pin's head has the marker's colour
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 3) | 0xFF000000;
    }

    /**
     * The prefix includes the query string, so "/sync_routev2.php?cmd=set" counts only pushes and
     * "/sync_routev2.php?cmd=get" only fetches.
     */
    private static List<StandInServer.Request> requests(String pathStart) {
        return StandInServer.requests().stream().filter(r -> r.path.startsWith(pathStart)).collect(Collectors.toList());
    }

    /**
     * Depth-first, pre-order search that tests the root itself first and returns the first match,
     * or null; the instanceof check in the loop condition skips the children of plain views.
     */
    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Looks only at the most recent dialog; false when there is none or it was dismissed, and the
     * text must match exactly.
     */
    private static boolean latestDialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && find(dialog.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())) != null;
    }

    /** The toolbar's menu icon opens the settings drawer, then the user taps one of its views; returns what that started. */
    private Intent tapInSettings(int viewId) {
        Toolbar toolbar = map.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which is how the drawer's icon is reached
        // without knowing its id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        map.findViewById(viewId).performClick();
        // The click's posted work runs only when the main looper idles; the result is null when
        // the tapped view started nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(map).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Asserts the intent targets the expected screen before building it, so a wrong target
        // fails here and not later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return AppHost.track(Robolectric.buildActivity(type, intent)).setup().get();
    }

    /** Hands what the finished screen set as its result back to the screen that started it. */
    private static void returnResult(Activity caller, Intent started, Activity finished) {
        // The result is read only after the screen is finishing; receiveResult then delivers it to
        // the caller against the intent it started, and the idle lets the caller act on it.
        assertTrue(AppHost.idleUntil(finished::isFinishing));
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sale's details, opened from its marker's info window; started[0] gets the intent. */
    private Activity openDetails(Intent[] started, String title) {
        // The marker is clicked before its info window, as a user would.
        AppHost.googleMap(map).clickMarker(marker(title));
        AppHost.googleMap(map).clickInfoWindow(marker(title));
        // started is an out-parameter because the method returns the details screen; callers need
        // the intent to hand the result back later.
        Activity pager = start(SaleInfoPagerActivity.class, started[0] = shadowOf(map).getNextStartedActivity());
        assertTrue(title, AppHost.idleUntil(() -> find(pager.getWindow().getDecorView(), v -> v.getId() == R.id.saleinfo_details_title
                && v.isShown() && title.contentEquals(((TextView) v).getText())) != null));
        return pager;
    }

    /** Details -> "in route" toolbar item -> back to the map. */
    private void addToRoute(String title) {
        Intent[] details = new Intent[1];
        // The menu item is clicked on the details screen opened for this sale, then home finishes
        // it.
        Activity pager = openDetails(details, title);
        shadowOf(pager).clickMenuItem(R.id.sale_inroute_menu_item);
        shadowOf(pager).clickMenuItem(android.R.id.home);
        returnResult(map, details[0], pager);
    }

    /** Settings -> Sign in -> Google's sign-in (the account the user picks there) -> back to the map, which loads again. */
    private Activity signIn() {
        // Order matters: the sync screen is started from the map's intent, and the result later
        // goes back against that same intent.
        Intent sync = tapInSettings(R.id.sign_in_menu_button);
        Activity routeSync = start(RouteSyncActivity.class, sync);
        // Registered before the button is clicked, so the picker started next returns this
        // account.
        GoogleSignIn.signInForTest(app(), ACCOUNT);
        routeSync.findViewById(R.id.sign_in_button).performClick();
        Intent picker = shadowOf(routeSync).getNextStartedActivity();
        returnResult(routeSync, picker, start(SignInHubActivity.class, picker));
        // A non-empty server token shows that the Google token was traded at /tokens.php.
        assertTrue(AppHost.idleUntil(() -> !ServerSync.getInstance().getServerToken().isEmpty()));
        // A marker kept from before the return; its absence afterwards shows the markers were made
        // again, not just still there.
        Marker before = AppHost.googleMap(map).getMarkers().get(0);
        shadowOf(routeSync).clickMenuItem(android.R.id.home);
        returnResult(map, sync, routeSync);   // the map loads its sales again, now signed in
        assertTrue(AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 2 && !AppHost.googleMap(map).getMarkers().contains(before)));
        return routeSync;
    }

    @Test
    public void tilesAndNightStyleChosenInSettingsApplyToTheMapAndTheNextStart() {
        launchMap(2);
        tapInSettings(R.id.satellite_tiles_selection);
        // The saved value is what the next start reads; the map's type changes at once.
        assertEquals(1, prefs().getInt("mapTiles", 0));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, AppHost.googleMap(map).getMapType());

        tapInSettings(R.id.night_selection);
        assertEquals(2, prefs().getInt("style", -1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // A new process starts with the system's mode; the splash applies the style the settings saved.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // A fresh launch, and the mode it sets is process-wide; map is not reassigned because only
        // the night mode is checked.
        AppHost.launch(AppHost.launcherIntent());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void routeOnlyHidesTheSalesOffTheRoute() {
        launchMap(2);
        // Only Moving sale is on the route, so switching "route only" on must hide Garage sale and
        // keep Moving sale.
        addToRoute("Moving sale");
        tapInSettings(R.id.declutterswitch);
        assertTrue(prefs().getBoolean("declutter", false));
        assertTrue(AppHost.idleUntil(() -> !marker("Garage sale").isVisible()));
        assertTrue(marker("Moving sale").isVisible());
    }

    @Test
    public void aKeywordAddedFromSettingsColoursTheMatchingSale() {
        SubscriptionManager.recordLocalSubscription(app());   // a subscriber: keyword filters stay on
        launchMap(2);
        Intent started = tapInSettings(R.id.keywords_menu_button);
        KeywordColorFilterActivity keywords = start(KeywordColorFilterActivity.class, started);
        shadowOf(keywords).clickMenuItem(R.id.keyword_new_btn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Furniture");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(keywords).clickMenuItem(android.R.id.home);
        returnResult(map, started, keywords);
        List<CategoryFilter> filters = MarkerDatabase.getInstance().getFilters();
        assertEquals(1, filters.size());
        // Stored lowercase although "Furniture" was typed.
        assertEquals("furniture", filters.get(0).keyword);
        assertTrue(filters.get(0).enabled);
        // The test picks no colour, so 0xFFFF00FF is the colour a new filter gets; the sale that
        // does not match keeps Color.RED.
        assertEquals(0xFFFF00FF, iconColour(marker("Moving sale")));
        assertEquals(Color.RED, iconColour(marker("Garage sale")));
        map.findViewById(R.id.list_button).performClick();   // the list's row takes the colour and highlights the keyword
        View[] title = new View[1];
        // The row's title may carry a prefix, hence endsWith; the wait holds until the row is
        // drawn with the filter's colour.
        assertTrue(AppHost.idleUntil(() -> (title[0] = find(map.findViewById(R.id.listings_list), v -> v.getId() == R.id.item_title
                && ((TextView) v).getText().toString().endsWith("Moving sale") && ((TextView) v).getCurrentTextColor() == 0xFFFF00FF)) != null));
        // The snippet is a sibling of the title in the same row; "Furniture and lamps" holds the
        // keyword once, so there is one highlight span.
        Spanned snippet = (Spanned) ((TextView) ((View) title[0].getParent()).findViewById(R.id.item_snippet)).getText();
        assertEquals(1, snippet.getSpans(0, snippet.length(), BackgroundColorSpan.class).length);
    }

    @Test
    public void keywordFiltersOfANonSubscriberAreSwitchedOffWhenTheMapStarts() {
        // Saved as enabled before launch; without a subscription the map's start must switch it
        // off.
        MarkerDatabase.getInstance().saveFilters(Arrays.asList(new CategoryFilter("furniture", Color.BLUE, true)));
        launchMap(2);
        assertFalse(((CategoryFilter) MarkerDatabase.getInstance().getFilters().get(0)).enabled);
        assertEquals(Color.RED, iconColour(marker("Moving sale")));
    }

    @Test
    public void signingInTradesTheGoogleTokenForAServerTokenAndSyncsWithIt() throws Exception {
        launchMap(2);
        Activity routeSync = signIn();
        // The first tokens request carries the Google id token in its query string.
        assertEquals("/tokens.php?platform=android&google_token=google-id-token-1", requests("/tokens.php").get(0).path);
        assertEquals("Pat Shopper", ((TextView) routeSync.findViewById(R.id.account_status)).getText().toString());
        assertEquals("account-1", prefs().getString("google_plus_id", null));
        // Exactly one route fetch for today after signing in, and its JSON body carries both
        // tokens.
        List<StandInServer.Request> gets = requests("/sync_routev2.php?cmd=get&dayofweek=" + MapState.getInstance().getDay());
        assertEquals(1, gets.size());
        JSONObject auth = new JSONObject(gets.get(0).body);
        assertEquals("google-id-token-1", auth.getString("google_token"));
        assertEquals(ServerSync.getInstance().getServerToken(), auth.getString("server_token"));
    }

    @Test
    public void aReorderedRouteIsPushedToTheAccountAndFetchedBack() throws Exception {
        launchMap(2);
        signIn();
        // Marks when the first sync happened, for the at-most-once-a-second wait below.
        long firstSync = System.currentTimeMillis();
        int day = MapState.getInstance().getDay();
        addToRoute("Garage sale");
        addToRoute("Moving sale");
        map.findViewById(R.id.list_button).performClick();
        ((TabLayout) map.findViewById(R.id.listings_tab_layout)).getTabAt(1).select();
        DragSortListView route = map.findViewById(R.id.myroute_list);
        assertTrue(AppHost.idleUntil(() -> route.getInputAdapter() != null && route.getInputAdapter().getCount() == 2));
        // moveItem(1, 0) puts Moving sale, added second, on top.
        route.moveItem(1, 0);   // the user's drag ends with the second sale on top
        // Adding each sale pushed the route too, on its own thread: wait for the push that carries the new order.
        assertTrue(AppHost.idleUntil(() -> StandInServer.syncedRoute("account-1", day) != null && StandInServer.syncedRoute("account-1", day)
                .optJSONArray("routev2").optJSONObject(0).optString("title").equals("Moving sale")));
        JSONArray pushed = StandInServer.syncedRoute("account-1", day).getJSONArray("routev2");
        assertEquals(2, pushed.length());
        assertEquals("Moving sale", pushed.getJSONObject(0).getString("title"));
        assertEquals("Garage sale", pushed.getJSONObject(1).getString("title"));

        // Another device of the account (here: this one, as a new process with no local route) gets the route at its next start.
        newProcessRouteState();
        AppHost.idleUntil(() -> System.currentTimeMillis() - firstSync > 1100);   // the app syncs at most once a second
        map = AppHost.launch(AppHost.launcherIntent());
        assertTrue(AppHost.idleUntil(() -> MapState.getInstance().getSalesForCurrentDay().size() == 2));
        // One fetch came after signing in and one at this new start.
        assertEquals(2, requests("/sync_routev2.php?cmd=get").size());
        List<?> fetched = MapState.getInstance().getSalesForCurrentDay();
        assertEquals("Moving sale", ((SaleListing) fetched.get(0)).data.title);
        assertEquals("Garage sale", ((SaleListing) fetched.get(1)).data.title);
    }

    @Test
    public void signingInKeepsTheRoutePlannedOnTheDeviceAndSendsItToTheAccount() throws Exception {
        launchMap(2);
        int day = MapState.getInstance().getDay();
        addToRoute("Garage sale");
        addToRoute("Moving sale");
        signIn();
        // Both the device's route and the account's copy hold the two sales planned before signing
        // in.
        assertEquals(2, MapState.getInstance().getSalesForCurrentDay().size());
        assertEquals(2, StandInServer.syncedRoute("account-1", day).getJSONArray("routev2").length());

        // Already signed in, the user only looks at the sync screen: the device's route is not pushed over the account's.
        int pushes = requests("/sync_routev2.php?cmd=set").size();
        Intent sync = tapInSettings(R.id.sign_in_menu_button);
        Activity routeSync = start(RouteSyncActivity.class, sync);
        Marker before = AppHost.googleMap(map).getMarkers().get(0);
        shadowOf(routeSync).clickMenuItem(android.R.id.home);
        returnResult(map, sync, routeSync);
        assertTrue(AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 2 && !AppHost.googleMap(map).getMarkers().contains(before)));
        assertEquals(pushes, requests("/sync_routev2.php?cmd=set").size());
    }

    /** The route as a new process on a device without one has it: nothing stored, no day read yet. */
    private static void newProcessRouteState() {
        app().getSharedPreferences("route", 0).edit().clear().commit();
        org.robolectric.util.ReflectionHelpers.setField(MapState.getInstance(), "saleList", new RouteManager());
    }

    /**
     * Searches buttons under the main layout for an exact text match.
     */
    private boolean showsNotice(String text) {
        return find(map.findViewById(R.id.mainlayout), v -> v instanceof Button && text.contentEquals(((Button) v).getText())) != null;
    }

    @Test
    public void aSharedRouteLinkOpensTheSameRouteElsewhereAndAnUnknownOneSaysSo() throws Exception {
        launchMap(2);
        map.findViewById(R.id.list_button).performClick();
        ((TabLayout) map.findViewById(R.id.listings_tab_layout)).getTabAt(1).select();
        // With the route empty, sharing sends nothing to the server.
        map.findViewById(R.id.share_route_button).performClick();   // an empty route: nothing is sent
        assertTrue(requests("/sync_routev2.php?cmd=share").isEmpty());
        // The route order is Moving sale, then Garage sale, which the opened link must keep.
        addToRoute("Moving sale");
        addToRoute("Garage sale");
        map.findViewById(R.id.share_route_button).performClick();
        Intent[] chooser = new Intent[1];
        assertTrue(AppHost.idleUntil(() -> (chooser[0] = shadowOf(map).getNextStartedActivity()) != null));
        // The started intent is a chooser; the send intent inside it carries the link as its text.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link holds an eight-character id of digits and capitals and today's day.
        assertTrue(link, link.matches("https://app\\.example/customroute\\?unique_id=[0-9A-Z]{8}&day=" + MapState.getInstance().getDay()));

        // Another device, far from these sales and with no route of its own, opens the link in a new process.
        newProcessRouteState();
        // Far from the sales, so only the link can bring them onto this map.
        AppHost.setLocation(40.0, -100.0);
        map = AppHost.launch(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).setClassName("com.telvono", SplashScreenActivity.class.getName()));
        assertTrue(AppHost.idleUntil(() -> MapState.getInstance().getSalesForCurrentDay().size() == 2 && AppHost.googleMap(map).getMarkers().size() == 2));
        List<?> route = MapState.getInstance().getSalesForCurrentDay();
        assertEquals("Moving sale", ((SaleListing) route.get(0)).data.title);
        assertEquals("Garage sale", ((SaleListing) route.get(1)).data.title);
        // The route line has one point per sale.
        assertEquals(2, AppHost.googleMap(map).getPolylines().get(0).getPoints().size());

        // \w+ swaps the whole id for one the server does not know; the notice appears, and the
        // route already loaded stays at two sales.
        map = AppHost.launch(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link.replaceAll("unique_id=\\w+", "unique_id=NOPE")))
                .setClassName("com.telvono", SplashScreenActivity.class.getName()));
        assertTrue(AppHost.idleUntil(() -> showsNotice("The shared route was not found")));
        assertEquals(2, MapState.getInstance().getSalesForCurrentDay().size());
    }

    @Test
    public void aSpreadsheetRowOfTheDayGetsAMarkerThatOpensItsDetails() throws Exception {
        // The default zone is kept so finally can restore it.
        TimeZone zone = TimeZone.getDefault();   // the device's clock reads midday: the day's 08:00 has passed
        AppHost.setClockToMidday();
        // Start of today's weekday in seconds; the row below uses it as both its start and end
        // date, making it a one-day sale.
        long start = MapState.weekdayStartSeconds(MapState.dayOfWeekOf(System.currentTimeMillis() / 1000));
        SaleRepository rows = MapState.getInstance().getDatabase().getRepository();
        // The insert runs on its own thread and is joined, so the row is stored before the map
        // launches.
        Thread insert = new Thread(() -> rows.insert(new SaleRecord("5 Cedar Ln", "Bike sale", "Bikes", "", Color.GREEN,
                start, start, "8am", "", 47612000, -122325000, "row-1", 0)));   // a one-day sale, dated as the add-sale form dates it
        insert.start();
        insert.join();
        try {
            map = AppHost.launch(AppHost.launcherIntent());   // the feed's sales may be on another day at this clock
            assertTrue(AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().stream().anyMatch(m -> m.getTitle().equals("Bike sale"))));
            Intent[] details = new Intent[1];
            Activity pager = openDetails(details, "Bike sale");
            pager.findViewById(R.id.sale_markercolor_menu_item).performClick();
            android.widget.PopupMenu colours = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(colours).getOnMenuItemClickListener().onMenuItemClick(colours.getMenu().getItem(1));   // Blue
            // The wait covers the colour being stored after the menu click.
            assertTrue(AppHost.idleUntil(() -> MarkerDatabase.getInstance().getMarkerOrDefault(sale("Bike sale").clone(), MapState.getInstance().getDay()).data.color == Color.BLUE));   // a copy: the lookup also colours the sale it is given
            shadowOf(pager).clickMenuItem(android.R.id.home);
            returnResult(map, details[0], pager);
            assertEquals(Color.BLUE, iconColour(marker("Bike sale")));   // back on the map, the marker has the colour picked
        } finally {
            // Deleted in finally so the row never reaches another test, even when an assertion
            // fails.
            Thread delete = new Thread(() -> rows.delete((SaleRecord) rows.findByAddress("row-1").get(0)));
            delete.start();
            delete.join();
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void subscribeUnlocksAccessOnlyWithAPurchase() {
        launchMap(2);
        Intent started = tapInSettings(R.id.subscription_menu_button);
        Activity screen = start(SubscriptionActivity.class, started);
        shadowOf(Looper.getMainLooper()).idle();
        // Without a purchase, subscribing leaves the screen open, gives no access and records no
        // local time.
        screen.findViewById(R.id.subscribe_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertFalse(SubscriptionManager.hasAnyAccess());
        assertEquals(0, prefs().getLong("localSubscriptionTime", 0));
        // With this product registered as purchased, the second click finishes the screen with
        // RESULT_OK.
        BillingClient.registerTestPurchase("subs", "menu_access_subscription4.99", Purchase.PurchaseState.PURCHASED);
        screen.findViewById(R.id.subscribe_btn).performClick();
        returnResult(map, started, screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(SubscriptionManager.hasAnyAccess());
        assertTrue(SubscriptionManager.has499Access());   // the 4.99 tier survives the map's refresh (longer routes)
        assertTrue(prefs().getLong("localSubscriptionTime", 0) > 0);
    }

    @Test
    public void aPaidPromotionIsPostedAndTheFeedServesTheSalePromoted() {
        launchMap(2);
        Intent[] details = new Intent[1];
        Activity pager = openDetails(details, "Moving sale");
        shadowOf(pager).clickMenuItem(R.id.saleinfo_promote_sale_menu_item);
        Intent promoteIntent = shadowOf(pager).getNextStartedActivity();
        PromotePagerActivity promote = start(PromotePagerActivity.class, promoteIntent);
        // Three Next clicks move through the pages to the one with the promote button.
        for (int page = 1; page <= 3; page++) {
            shadowOf(promote).clickMenuItem(R.id.promote_next_menu_item);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ViewPager pages = promote.findViewById(R.id.promote_pager);
        BillingClient.registerTestPurchase("inapp", "promote_sale", Purchase.PurchaseState.PURCHASED);
        // The pager can hold more than one page's views, so only the visible promote button is
        // clicked.
        find(pages, v -> v.getId() == R.id.promote_button && v.getVisibility() == View.VISIBLE).performClick();
        assertTrue(AppHost.idleUntil(() -> latestDialogShows("Promote Successful")));
        // The promotion request carries Moving sale's coordinates and today's day.
        assertEquals(1, requests("/promote_sale.php?lat=47.62&lng=-122.31&day_of_week=" + MapState.getInstance().getDay()).size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Results go back in reverse order of opening: the promote screen to the details, then the
        // details to the map.
        returnResult(pager, promoteIntent, promote);
        returnResult(map, details[0], pager);
        assertTrue(AppHost.idleUntil(() -> sale("Moving sale").isPromoted()));
        assertFalse(sale("Garage sale").isPromoted());
    }

    @Test
    public void aPromotionTurnedOnItsStarredPageKeepsItsStarredSale() {
        launchMap(2);
        Intent[] details = new Intent[1];
        Activity pager = openDetails(details, "Moving sale");
        shadowOf(pager).clickMenuItem(R.id.saleinfo_promote_sale_menu_item);
        org.robolectric.android.controller.ActivityController<PromotePagerActivity> promote =
                AppHost.track(Robolectric.buildActivity(PromotePagerActivity.class, shadowOf(pager).getNextStartedActivity())).setup();
        // Two Next clicks reach page 2 before recreate() rebuilds the screen as a rotation would.
        for (int page = 1; page <= 2; page++) shadowOf(promote.get()).clickMenuItem(R.id.promote_next_menu_item);
        promote.recreate();   // the device is turned on page 2
        GoogleMap shown = AppHost.googleMap(promote.get(), R.id.promote_top_container);
        // After the rebuild, the map in the top container must still show the starred sale's
        // marker above the others, with z-index 1.
        assertTrue(AppHost.idleUntil(() -> shown.getMarkers().stream().anyMatch(m -> "Moving sale".equals(m.getTitle()) && m.getZIndex() == 1f)));
    }

    private DialogFragment subFeaturesOffer() {
        // Null when the offer dialog was not shown at this start.
        return (DialogFragment) ((AppCompatActivity) map).getSupportFragmentManager().findFragmentByTag("useSubFeatureDialog");
    }

    @Test
    public void afterCrowdSourceIsSwitchedOnTheNextStartOffersTheFeaturesOnce() {
        // Granted beforehand, so switching crowd source on asks for nothing.
        shadowOf(app()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION,   // allowed when switching crowd source on
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        launchMap(2);
        // The first start does not offer the features.
        assertNull(subFeaturesOffer());
        tapInSettings(R.id.crowdsourceswitch);
        assertTrue(AppHost.idleUntil(() -> latestDialogShows("Crowd Source")));
        // The offer comes only at the start after crowd source was switched on.
        launchMap(2);
        View offer = subFeaturesOffer().requireView();
        // Toggling this switch turns "mark viewed sales" off; the other features stay on.
        offer.findViewById(R.id.markviewedsalesswitch).performClick();   // the user keeps the other features on
        offer.findViewById(R.id.subDialogOkButton).performClick();
        assertTrue(prefs().getBoolean("history_notes", false));
        assertFalse(prefs().getBoolean("mark_viewed_sales", true));
        List<CategoryFilter> filters = MarkerDatabase.getInstance().getFilters();
        // Accepting the offer adds three keyword filters in this order.
        assertEquals(Arrays.asList("estate", "moving", "community"), filters.stream().map(f -> f.keyword).collect(Collectors.toList()));
        assertFalse(filters.stream().anyMatch(f -> f.enabled));   // keyword colours are a subscriber's: off without access
        assertEquals(Color.RED, iconColour(marker("Moving sale")));
        assertTrue(((CompoundButton) map.findViewById(R.id.historynotesswitch)).isChecked());   // the settings read the offer's choices
        launchMap(2);
        assertNull(subFeaturesOffer());   // at most once in 30 days
    }

    @Test
    public void anInfoButtonInSettingsOpensTheServersTutorialsAtItsPage() {
        // One small 8×8 PNG serves as the image for all three tutorial pages.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (String name : new String[] {"1 - about.png", "2 - info keyword.png", "3 - info notes.png"}) {
            StandInServer.addTutorialImage(name, png.toByteArray());
        }
        launchMap(2);
        // The keywords info button opens the tutorial at page index 1, not at the first page.
        Activity tutorial = start(TutorialPagerActivity.class, tapInSettings(R.id.keywords_info_button));
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        assertTrue(AppHost.idleUntil(() -> pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 1));
        // The tutorial list is fetched once; images are then fetched for the page shown and for
        // page 2.
        assertEquals(1, requests("/tutorial/tutorials.php?platform=Android").size());
        assertTrue(AppHost.idleUntil(() -> !requests("/tutorial/Android/1").isEmpty() && !requests("/tutorial/Android/2").isEmpty()));
    }

    @Test
    public void theReviewIsAskedOnlyWhenMoreThanTenSalesAreLoadedForAKeenUser() throws Exception {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(app());
        while (tracker.getSalesViewedCount() <= 50) tracker.logSalesViewed();   // the user has viewed over 50 sales
        // Sales 3 to 10 sit just north of the first two, making ten in all.
        for (int i = 3; i <= 10; i++) AppHost.addSaleToday("Sale " + i, "Odds and ends", i + " Elm St", 47.6 + i / 1000.0, -122.3);
        SharedPreferences rater = app().getSharedPreferences("apprater", 0);
        launchMap(10);
        // With ten sales loaded, the review is not asked.
        assertEquals(0, rater.getLong("date_last_asked", 0));
        // An eleventh sale makes the next start ask for the review.
        AppHost.addSaleToday("Sale 11", "Odds and ends", "11 Elm St", 47.611, -122.3);
        launchMap(11);
        assertTrue(AppHost.idleUntil(() -> rater.getLong("date_last_asked", 0) > 0));
    }
}
