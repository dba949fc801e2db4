/*
 * Runs the main map screen: it fixes the shown day, finds a search location, fetches that day's
 * listings on a worker thread, merges in crowd-sourced sales, stored records and any shared route,
 * then hands the result to the UI thread, where showSales rebuilds every marker and refreshes the
 * list fragment. MapState is the shared store: its sales map, keyed by marker id, is what the
 * markers, the route line, the list and the event handlers all read. EventBus subscribers and
 * activity results feed changes back in, mostly through refreshMarkers, which repaints icons in
 * place, or reloadSales, which fetches again. The map only exists after onMapReady, so map calls
 * check googleMap first.
 */
package com.telvono;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import app.analytics.AddressLookup;
import app.analytics.AnalyticsTracker;
import app.analytics.MicroGeoPoint;
import app.analytics.ServerSync;
import app.analytics.ShowcaseTips;
import app.analytics.UsageMetrics;
import app.analytics.ToolbarSpinnerAdapter;
import app.events.ActivityEvent;
import app.events.CrowdSaleEvent;
import app.events.DrivingEvent;
import app.events.SaleListChangedEvent;
import app.map.MapSource;
import app.events.SaleSelectedEvent;
import app.events.SalesUpdateEvent;
import app.events.SubFeaturesDismissedEvent;
import app.events.VisitSelectedEvent;
import app.cymemex.ActivityRecognitionRegistrar;
import app.cymemex.CymeMexWorkScheduler;
import app.subfeatures.SubFeaturesDialog;
import app.ui.AppRater;
import com.telvono.features.cymemex.CymeMexHistoryActivity;
import com.telvono.services.ActivityRecognitionService;
import com.telvono.ads.MapAdView;
import driving.monitor.DrivingModeDetector;
import app.sales.CategoryFilter;
import app.sales.MarkerDatabase;
import app.sales.SaleRecord;
import app.subfeatures.MarkerBitmaps;
import app.subfeatures.PolicyDialog;
import app.ui.DirectionsParser;
import app.ui.ListingsFragment;
import app.ui.MapState;
import app.ui.SaleListing;
import app.ui.SettingsFragment;
import app.ui.SlidingButton;
import subscription.SubscriptionManager;
import subscription.SubscriptionStateListener;

import com.android.billingclient.api.Purchase;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: the day's sales on the map around the user's location, and the sales list.
 */
public class MapV2 extends AppCompatActivity implements OnMapReadyCallback, SubscriptionStateListener {
    SubscriptionManager subscriptionManager;
    /**
     * The same MapState that the list fragments reach through getInstance, so the sales map filled
     * here is the one they list.
     */
    private final MapState state = MapState.getInstance();
    /**
     * Null until onMapReady; the methods that use it check for null, except selectMarker, which
     * only gets markers that already sit on the map.
     */
    private GoogleMap googleMap;
    private ListingsFragment listingsFragment;
    private View listingsContainer;
    /**
     * The marker whose info window is open. showSales resets it because googleMap.clear removes
     * all markers, and onListingReselected opens the details of this marker.
     */
    private Marker selectedMarker;
    private DrawerLayout drawer;
    private SettingsFragment settingsFragment;
    /**
     * Kept so the next updateRouteLines can remove it before drawing again; only one route line is
     * meant to exist.
     */
    private Polyline routeLine;
    private Polyline directionsLine;
    private UsageMetrics usageMetrics;
    private ShowcaseTips tips;
    private DrivingModeDetector drivingModeDetector;
    private ActivityRecognitionRegistrar crowdRegistrar;
    /**
     * Route id from the launching intent. The first reload that gets a reply fetches it and then
     * sets it to null, so later reloads don't fetch it again.
     */
    private String sharedRouteId;
    /**
     * Set when the sync screen opens while not signed in; the next reload that finds a Google
     * token pushes the device's route before reading the account's routes, then clears it.
     */
    private boolean pushRouteBeforeSync;
    /** While driving mode runs, each fix becomes the location that nearby route sales are checked against. */
    private final LocationCallback drivingLocation = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            state.setLastLocation(result.getLastLocation());
        }
    };
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the permission codes
     * 101 to 105 go through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_ROUTE_SYNC = 7001;
    private static final int REQUEST_KEYWORDS = 7002;
    private static final int REQUEST_SALE_DETAILS = 7003;
    private static final int REQUEST_SUBSCRIBE = 7004;
    private static final int REQUEST_ADD_SALE = 7005;
    /** What the add-sale form reported last; handed back to it on the next tap of the add button. */
    private boolean didAddSale, didUnlockSub;
    private boolean tipShown;   // at most one guided tip per start of the screen

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapv2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(v -> openSettings());
        drawer = findViewById(R.id.drawer_layout);
        usageMetrics = new UsageMetrics(getApplicationContext());
        usageMetrics.incrementAppStarts();
        tips = new ShowcaseTips(getApplicationContext(), usageMetrics);

        subscriptionManager = new SubscriptionManager(this);
        // Creates the shared HTTP client before any request; reloadSales and openSaleDetails call
        // the same getter again.
        state.getOrCreateHttpClient(this);
        state.setTimestamp(System.currentTimeMillis() / 1000);
        int day = getIntent().getIntExtra("loadRouteDay", -1);
        sharedRouteId = getIntent().getStringExtra("loadRouteId");
        // A day from the intent is kept only if it lies in 0 to 6, the spinner's Sunday-first
        // positions. The default of -1 when the extra is absent, or any value outside that range,
        // falls back to today's weekday from the clock in seconds.
        state.setDay(day >= 0 && day <= 6 ? day : MapState.dayOfWeekOf(System.currentTimeMillis() / 1000), false);
        // Only a coupon value of exactly 1 shows a banner; any type other than "subscription" gets
        // the promotion text.
        if (getIntent().getIntExtra("couponValue", 0) == 1) {
            String type = getIntent().getStringExtra("couponType");
            new SlidingButton((RelativeLayout) findViewById(R.id.mainlayout),
                    "subscription".equals(type) ? "Coupon applied: subscription unlocked" : "Coupon applied: free promotion",
                    R.color.toast_ok, 300, 3000);
        }

        Spinner daySpinner = findViewById(R.id.day_spinner);
        daySpinner.setAdapter(new ToolbarSpinnerAdapter(this, Arrays.asList(
                "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")));
        daySpinner.setSelection(state.getDay(), false);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real change reaches setDay, so a callback for the day already shown does
                // nothing.
                if (position != state.getDay()) state.setDay(position, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        listingsContainer = findViewById(R.id.listings_container);
        // Reuses the fragment the manager restored on recreation, else adds a new one; commitNow
        // attaches it at once, before the listeners below can call into it.
        listingsFragment = (ListingsFragment) getSupportFragmentManager().findFragmentById(R.id.listings_container);
        if (listingsFragment == null) {
            listingsFragment = new ListingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.listings_container, listingsFragment).commitNow();
        }
        settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_container);
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.settings_container, settingsFragment).commitNow();
        }
        // Checked at every start, so keyword filters are switched off whenever no access is found.
        if (!SubscriptionManager.hasAnyAccess()) {
            KeywordColorFilterActivity.disableAllKeywordFilters();
        }
        findViewById(R.id.list_button).setOnClickListener(v -> showList(listingsContainer.getVisibility() != View.VISIBLE));
        findViewById(R.id.route_button).setOnClickListener(v -> {
            // showList(true) selects the all-listings tab, so showRouteTab must come after it to
            // end on the route tab.
            showList(true);
            listingsFragment.showRouteTab(false);
        });
        findViewById(R.id.add_sale_fab).setOnClickListener(v -> {
            usageMetrics.incrementAddSaleHereTaps();
            // The flags from the last result go back to the form, which then knows whether a sale
            // was already added or the subscription already unlocked.
            startActivityForResult(new Intent(this, AddSaleActivity.class)
                    .putExtra("didAddSale", didAddSale).putExtra("didUnlockSub", didUnlockSub), REQUEST_ADD_SALE);
        });
        ((MapAdView) findViewById(R.id.map_ad_banner)).setButtonTapListener(SaleInfoFragment::openPartnerWebpage);

        // The map fragment lives in the framework fragment manager, not the support one used
        // above; getMapAsync later calls onMapReady, where loading starts.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = new MapFragment();
            getFragmentManager().beginTransaction().add(R.id.map, mapFragment).commitNow();
        }
        mapFragment.getMapAsync(this);

        // A stored timestamp of 0, the default when the key is absent, means the policy was never
        // accepted, so the dialog shows.
        if (getSharedPreferences("profile", 0).getLong("policy_accepted_ts", 0L) == 0L) {
            PolicyDialog.show(this, new MapV2FinishCallback(this));
        }
        // Sticky DrivingEvents posted before this screen existed are delivered on this
        // registration, which happens before detection and billing start.
        EventBus.getDefault().register(this);
        subscriptionManager.addStateListener(this);
        subscriptionManager.startConnection(this);
        startDetection();
        if (getIntent().getBooleanExtra(ActivityRecognitionService.EXTRA_NOTIFICATION, false)) {
            startActivity(new Intent(this, CymeMexHistoryActivity.class));
        }
    }

    /** Driving mode and crowd-source detection, each as its setting says. */
    private void startDetection() {
        SharedPreferences prefs = getSharedPreferences("YSTM_prefs", 0);
        if (prefs.getBoolean("driving_mode", false)) startDrivingMode();
        if (prefs.getBoolean("cymemex", false)) startCrowdSource();
        // Reads the crowd-sourcing setting again and passes it to the sub-features dialog check.
        SubFeaturesDialog.shouldShowSubFeatureDialog(this, getSupportFragmentManager(), prefs.getBoolean("cymemex", false));
    }

    private void startDrivingMode() {
        // The null check keeps a repeat call from adding a second location request. When the
        // permission check with code 102 fails nothing starts here; a later grant calls this
        // method again from onRequestPermissionsResult.
        if (drivingModeDetector == null && MapState.checkActivityPermission(this, 102)) {
            drivingModeDetector = new DrivingModeDetector(this);
            // Asks for a fix every 5000 ms at high accuracy, delivered on the main looper to
            // drivingLocation.
            LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(
                    new LocationRequest.Builder(5000).setPriority(Priority.PRIORITY_HIGH_ACCURACY).build(), drivingLocation, Looper.getMainLooper());
        }
    }

    private void stopDrivingMode() {
        // Works whether or not driving mode was started: the detector is stopped only if present,
        // and removing the callback is done every time.
        if (drivingModeDetector != null) drivingModeDetector.stopPolling();
        drivingModeDetector = null;
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(drivingLocation);
    }

    /** Each missing permission is asked for in turn; the answer comes back through onRequestPermissionsResult. */
    private void startCrowdSource() {
        if (MapState.checkActivityPermission(this, 103) && MapState.checkBackgroundPermission(this)
                && MapState.checkNotificationPermission(this)) {
            // The registrar is kept across calls so stopCrowdSource unregisters the same instance;
            // register and startTracking run again on each call.
            if (crowdRegistrar == null) crowdRegistrar = new ActivityRecognitionRegistrar(this);
            crowdRegistrar.register();
            CymeMexWorkScheduler.startTracking(this);
        }
    }

    private void stopCrowdSource() {
        if (crowdRegistrar != null) crowdRegistrar.unregister();
        // Tracking is stopped even when this screen made no registrar.
        CymeMexWorkScheduler.stopTracking(this);
    }

    /** Registered for the whole life of the screen, so events posted while another screen is on top still arrive. */
    @Override
    protected void onDestroy() {
        // Unregistering comes first so no event reaches a screen being torn down. Only driving
        // mode's location updates stop here; crowd-sourcing keeps running.
        EventBus.getDefault().unregister(this);
        stopDrivingMode();
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Returning true stops the map's own tap handling; selectMarker opens the info window and
        // moves the camera itself.
        googleMap.setOnMarkerClickListener(marker -> {
            selectMarker(marker);
            return true;
        });
        googleMap.setOnInfoWindowClickListener(this::openSaleDetails);
        // Applies the saved tile type and traffic setting through the same handler the settings
        // switches use; both need the map, so they run only now.
        handleMenuAction(R.id.tiles_toggle_group);
        handleMenuAction(R.id.trafficswitch);
        // The first load starts only once the map exists.
        locateAndLoad();
    }

    /** Takes the device's last fix when location is permitted, else the manual or saved location. */
    private void locateAndLoad() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // A failed task or a null fix still reloads, then from the manual or saved location; a
            // good fix is also saved for later starts.
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnCompleteListener(this, task -> {
                        Location fix = task.isSuccessful() ? task.getResult() : null;
                        if (fix != null) {
                            state.setLastLocation(fix);
                            state.saveLastLocation(this, fix.getLatitude(), fix.getLongitude());
                        }
                        reloadSales();
                    });
        } else {
            // Without permission, asks with code 101 and loads at once from the manual or saved
            // location; a grant reruns this method.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            reloadSales();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) return; // the request was interrupted: no answer
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // A refused location request needs nothing more, since the sales were already loaded. A
        // refused driving or crowd-sourcing permission turns that setting's switch back off.
        if (requestCode == 101 && granted) {
            locateAndLoad();
        } else if (requestCode == 102) {
            if (granted) startDrivingMode(); else settingsFragment.setDrivingModeEnabled(false);
        } else if (requestCode >= 103 && requestCode <= 105) {
            if (granted) startCrowdSource(); else settingsFragment.setCymemexEnabled(false);
        }
    }

    /** Where the sales are looked for: the manual location, else the last fix, else the saved one. */
    private MicroGeoPoint searchLocation() {
        MicroGeoPoint saved = state.getSavedLocation(this);
        return state.resolveLocation(saved.getLatitude(), saved.getLongitude());
    }

    public boolean hasLocation() {
        // True when MapState needs no location, or when a saved location exists; a saved latitude
        // of 0 counts as none.
        return !state.needsLocation() || state.getSavedLocation(this).getLatMicro() != 0;
    }

    /** Requests the selected day's listings around the search location and shows them. */
    public void reloadSales() {
        // Centre and day are taken before the thread starts, so a day change during the request
        // still merges data for the day that was asked for.
        MicroGeoPoint center = searchLocation();
        int day = state.getDay();
        state.getSalesForCurrentDay();   // reads the shown day's route, so a route handed to reorderSales below stays on that day
        String url = state.getBaseUrl() + "/listings.php?lat=" + center.getLatitude() + "&lng=" + center.getLongitude() + "&day=" + day
                + "&radius=" + getSharedPreferences("YSTM_prefs", 0).getInt("search_radius", 50);
        if (googleMap != null) {
            // The camera moves to the search centre at zoom 12 before the fetch, even when
            // offline.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(center.getLatitude(), center.getLongitude()), 12));
        }
        // Offline, nothing is fetched and the markers already shown stay.
        if (!MapState.isNetworkAvailable(this)) {
            new SlidingButton((RelativeLayout) findViewById(R.id.mainlayout),
                    "No network connection: cannot load sales", R.color.toast_warning, 300, 3000);
            return;
        }
        listingsFragment.refreshListings();
        new Thread(() -> {
            Map<String, SaleListing> loaded = null;
            // try-with-resources closes the response, also when parsing throws.
            try (Response response = state.getOrCreateHttpClient(this).newCall(new Request.Builder().url(url).build()).execute()) {
                // A failed status leaves loaded null: the crowd, stored-record and shared-route
                // steps are then skipped, and showSales only hides the spinner, though route sync
                // below still runs.
                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(response.body().string());
                    state.loadUnlockSetting(json);
                    state.setCounter(json.optInt("counter", state.counter));   // the bottom banner's mode
                    loaded = parseListings(json.getJSONArray("listings"), center, day);
                }
                // Crowd-sourced sales join only for today and only after a good reply. They go in
                // by URL, replacing a listing with the same URL, without the saved state that
                // putListing adds.
                if (day == MapState.dayOfWeekOf(System.currentTimeMillis() / 1000) && loaded != null) {
                    state.getCymeMexRepository().refreshIfStale();
                    for (SaleListing crowdSale : (List<SaleListing>) ActivityRecognitionRegistrar.getCymeMexIds()) {
                        loaded.put(crowdSale.data.url, crowdSale);
                    }
                }
                if (ServerSync.getInstance().hasGoogleToken()) {
                    // Just signed in: the route planned on the device goes to the account before its route is read back.
                    if (pushRouteBeforeSync && !state.getSalesForCurrentDay().isEmpty()) ServerSync.getInstance().pushRoutesToServer();
                    pushRouteBeforeSync = false;
                    // A null from fetchRoutes leaves the local route order unchanged.
                    List routes = ServerSync.getInstance().fetchRoutes();
                    if (routes != null) state.reorderSales(routes);
                }
                if (loaded != null) {
                    long dayStart = MapState.weekdayStartSeconds(day);
                    for (SaleRecord row : (List<SaleRecord>) state.getDatabase().getRepository().findSince(dayStart - 43200)) {
                        // A record counts when its dates overlap the day widened by 43200 seconds,
                        // half a day, on each side. Example: with dayStart 100000, a record from
                        // 140000 to 150000 counts (140000 is at most 143200 and 150000 is at least
                        // 56800); one starting at 150000 does not.
                        if (row.startDate <= dayStart + 43200 && row.endDate >= dayStart - 43200) putListing(loaded, row.toSale(dayStart), center, day);
                    }
                    if (sharedRouteId != null) {
                        List<SaleListing> shared = ServerSync.getInstance().fetchSharedRoute(sharedRouteId, day);
                        // Cleared whether or not the fetch found anything, so a shared route is
                        // tried once.
                        sharedRouteId = null;
                        if (shared == null) {
                            runOnUiThread(() -> new SlidingButton((RelativeLayout) findViewById(R.id.mainlayout),
                                    "The shared route was not found", R.color.toast_warning, 300, 3000));
                        } else {
                            state.reorderSales(shared);
                            // Found sales set the route order, and those not already loaded are
                            // added with their saved state and distance.
                            for (SaleListing sale : shared) if (!loaded.containsKey(sale.data.url)) putListing(loaded, sale, center, day);
                        }
                    }
                }
            } catch (Exception e) {
                // No network or a bad reply: the screen keeps what it shows.
            }
            // A final copy for the lambda. If an exception came after parsing, the listings parsed
            // so far are still shown.
            Map<String, SaleListing> result = loaded;
            runOnUiThread(() -> showSales(result));
        }).start();
    }

    private Map<String, SaleListing> parseListings(JSONArray records, MicroGeoPoint center, int day) throws Exception {
        Map<String, SaleListing> listings = new HashMap<>();
        // A record that isn't a JSON object throws, and reloadSales's catch then drops the whole
        // reply; records without a location are skipped.
        for (int i = 0; i < records.length(); i++) {
            SaleListing parsed = new SaleListing(records.getJSONObject(i));
            if (parsed.location != null) putListing(listings, parsed, center, day);
        }
        return listings;
    }

    /** Adds a sale with the state saved for it on that day (colour, notes, done). */
    private void putListing(Map<String, SaleListing> listings, SaleListing parsed, MicroGeoPoint center, int day) {
        // Gives the sale stored for that day, or the parsed one itself. A stored sale takes the
        // fresh data through updateFrom while keeping its saved state.
        SaleListing listing = MarkerDatabase.getInstance().getMarkerOrDefault(parsed, day);
        if (listing != parsed) listing.updateFrom(parsed);
        // maxDistance is the distance from the search centre; syncState is the sale's index in the
        // route.
        listing.maxDistance = center.distanceTo(listing.location);
        listing.data.syncState = state.indexOfSale(listing);
        // Keyed by URL, so a later sale with the same URL replaces an earlier one.
        listings.put(listing.data.url, listing);
    }

    private void showSales(Map<String, SaleListing> loaded) {
        // No data, no map yet or a closing screen only hides the spinner and keeps the markers
        // already shown.
        if (loaded == null || googleMap == null || isFinishing()) {
            listingsFragment.hideLoading();
            return;
        }
        // The map, the sales map and the selected marker are reset together: clear also removes
        // the polylines, and old marker ids would no longer match any marker.
        googleMap.clear();
        state.sales.clear();
        selectedMarker = null;
        for (SaleListing listing : loaded.values()) {
            // Each marker starts with the default icon, which refreshMarkers below replaces; the
            // marker's id becomes the sale's key in state.sales.
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(listing.location.getLatitude(), listing.location.getLongitude()))
                    .title(listing.data.title)
                    .snippet(listing.data.address)
                    .icon(BitmapDescriptorFactory.defaultMarker()));
            listing.mapSource = new MapSource(marker);
            state.sales.put(marker.getId(), listing);
        }
        // Markers and route line are drawn before the list fragment reloads from the same
        // state.sales.
        refreshMarkers(false);
        updateRouteLines(false);
        listingsFragment.hideLoading();
        listingsFragment.reloadListings();
        listingsFragment.refreshRoute();
        AppRater.requestInAppReview(this);
        MapAdView banner = findViewById(R.id.map_ad_banner);
        if (banner.getVisibility() == View.GONE && banner.shouldShow(this)) {   // not yet shown, nor closed
            banner.updateVisibility(this);
            banner.show(this);
        }
        // No sales here while contributing unlocks the week: the add button's tip offers it (AddSaleActivity counts down then).
        FloatingActionButton addButton = findViewById(R.id.add_sale_fab);
        // The || chain shows at most one tip, since a true result ends it. tipShown turns true
        // once a tip shows, so later loads show none; an empty load while sales still need adding
        // to unlock tries only the add-addresses tip.
        if (!tipShown) tipShown = loaded.isEmpty() && state.addSalesToUnlock > 0 ? tips.showAddAddressesTip(this, addButton)
                : tips.showAdvancedSettingsTip(this, findViewById(R.id.toolbar)) || tips.showAddButtonTip(this, addButton)
                || tips.showAddSaleHereTip(this, addButton) || tips.showMarkerTip(this, findViewById(R.id.map));
    }

    /** The marker's picture: its colour, its number in the route, and its done / visited / promoted state. */
    private android.graphics.Bitmap markerIcon(SaleListing listing, List filters, boolean markViewed) {
        CategoryFilter keyword = MapState.findMatchingCategory(filters, listing.data);
        // A matching keyword's colour is used only for a sale still at red; any other colour
        // stays.
        int color = keyword != null && listing.data.color == Color.RED ? keyword.color : listing.data.color;
        return MarkerBitmaps.buildMarkerBitmap(this, state.indexOfSale(listing), color,
                listing.isPromoted(), listing.data.markedDone, markViewed && listing.data.viewed, listing.isPromoted(),
                !"null".equals(String.valueOf(listing.data.listingError)));
    }

    /**
     * Redraws every marker from its sale's current state and the settings (keyword colours, check
     * marks on viewed sales, route-only); a full redraw reloads the sales.
     */
    public void refreshMarkers(boolean redraw) {
        // A full redraw does not repaint: it fetches everything again, and showSales then calls
        // this method with false.
        if (redraw) {
            reloadSales();
            return;
        }
        SharedPreferences prefs = getSharedPreferences("YSTM_prefs", 0);
        boolean markViewed = prefs.getBoolean("mark_viewed_sales", false);
        boolean routeOnly = prefs.getBoolean("declutter", false);
        List filters = MarkerDatabase.getInstance().getFilters();
        for (SaleListing listing : (Iterable<SaleListing>) state.sales.values()) {
            if (listing.mapSource != null) {
                // Each sale's saved status and colour for the shown day are read back first, so
                // changes made on other screens show on the icon.
                MarkerDatabase.getInstance().loadStatus(listing, state.getDay());
                listing.data.color = MarkerDatabase.getInstance().getMarkerOrDefault(listing, state.getDay()).data.color;
                listing.mapSource.marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon(listing, filters, markViewed)));
                // With route-only on, each marker not in the route is hidden; sales without a
                // marker are skipped.
                listing.mapSource.marker.setVisible(!routeOnly || state.isSaleListed(listing));
            }
        }
    }

    private void selectMarker(Marker marker) {
        // Tapping the same marker again keeps its info window and only recentres; the camera keeps
        // its zoom.
        if (selectedMarker != null && selectedMarker != marker) selectedMarker.hideInfoWindow();
        selectedMarker = marker;
        marker.showInfoWindow();
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), googleMap.getCameraPosition().zoom));
    }

    /** The sale chosen in a list becomes the selected marker on the map. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaleSelected(SaleSelectedEvent event) {
        for (Map.Entry<String, SaleListing> entry : ((Map<String, SaleListing>) state.sales).entrySet()) {
            SaleListing listing = entry.getValue();
            // Tried in order: a point matched by nearness, as the list rows send it, then a sale
            // id matched with the marker-id key, else a route position compared with indexOfSale.
            boolean match = event.point != null ? listing.location.isNear(event.point)
                    : event.saleId != null ? event.saleId.equals(entry.getKey())
                    : state.indexOfSale(listing) == event.position;
            // The first match that has a marker is selected, with the list hidden so the map
            // shows.
            if (match && listing.mapSource != null) {
                showList(false);
                selectMarker(listing.mapSource.marker);
                return;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaleListChanged(SaleListChangedEvent event) {
        // Markers and rows are only rebuilt from a load, so a changed sale list fetches again.
        reloadSales();
    }

    /** A visit picked in the crowd-source history: the map goes there. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVisitSelected(VisitSelectedEvent event) {
        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(event.visit.latitude, event.visit.longitude), 16));
        }
    }

    /** A pushed route or spreadsheet change for the day shown reloads it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSalesUpdate(SalesUpdateEvent event) {
        // A null day list, or days other than the one shown, change nothing.
        if (event.days != null && event.days.contains(state.getDay())) reloadSales();
    }

    /** Entering a vehicle starts driving mode's polling; leaving it, or standing still, stops it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityChanged(ActivityEvent event) {
        if (drivingModeDetector == null) return;
        // Only IN_VEHICLE with a transition other than exit counts as driving. Without a detector,
        // that is with driving mode off, events are ignored.
        boolean driving = event.activityType == DetectedActivity.IN_VEHICLE
                && event.transitionType != ActivityTransition.ACTIVITY_TRANSITION_EXIT;
        drivingModeDetector.setDrivingActive(driving);
        if (driving) drivingModeDetector.startPolling(); else drivingModeDetector.stopPolling();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDrivingEvent(DrivingEvent event) {
        // The sticky copy is removed first, so each event is handled once, including one delivered
        // on registration.
        EventBus.getDefault().removeStickyEvent(event);
        if (event.isDrivingActive()) state.notifyNearbySale();
        if (event.isDriving()) {
            refreshMarkers(false);
            listingsFragment.refreshRoute();
        }
        // Reruns startDetection, which reads both settings again.
        if (event.isEnabled()) startDetection();
        if (event.isUpdated() || event.isSaleAdded() || event.isSubscriptionUnlocked()) reloadSales();
        // The form reported the unlock while still open: the tip shows once (the form's result does not repeat it).
        if (event.isSubscriptionUnlocked() && !didUnlockSub) didUnlockSub = tips.showAdvancedFeaturesTip(this, findViewById(R.id.toolbar));
    }

    /** The user's crowd-sourced sale went public: say so, at most once an hour. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCrowdSalePublished(CrowdSaleEvent event) {
        long now = System.currentTimeMillis() / 1000;
        // The last time is read and written through ActivityRecognitionRegistrar in seconds.
        // Example: shown at 10000, an event at 12000 is skipped (2000 is not over 3600) and one at
        // 13601 shows.
        if (now - ActivityRecognitionRegistrar.getLastSnackbarTimestamp() > 3600) {
            ActivityRecognitionRegistrar.setLastSnackbarTimestamp(now);
            new SlidingButton((RelativeLayout) findViewById(R.id.mainlayout), "Your crowd-sourced sale is now on the map", R.color.toast_ok, 300, 3000);
        }
    }

    /** The feature offer saved its choices: keyword filters stay off without access, as at start; the rest is re-read and redrawn. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubFeaturesDismissed(SubFeaturesDismissedEvent event) {
        if (!SubscriptionManager.hasAnyAccess()) KeywordColorFilterActivity.disableAllKeywordFilters();
        settingsFragment.updateMenuState();   // history notes, check marks, driving mode: a changed switch applies itself
        refreshMarkers(false);
        // The list rows are rebuilt with the keyword filters as they now stand.
        listingsFragment.redrawListings();
    }

    /** The list's row of the already selected sale was tapped again: its details open. */
    public void onListingReselected() {
        // Does nothing when no marker is selected, as after showSales resets the selection.
        if (selectedMarker != null) openSaleDetails(selectedMarker);
    }

    /** The details of every loaded sale, opened at this marker's sale. */
    private void openSaleDetails(Marker marker) {
        usageMetrics.incrementInfoWindowTaps();
        state.getOrCreateHttpClient(this);
        // The marker id goes out with the intent; onActivityResult reads it back to select that
        // marker again.
        startActivityForResult(new Intent(this, SaleInfoPagerActivity.class).putExtra("markerid", marker.getId()), REQUEST_SALE_DETAILS);
    }

    private void showList(boolean show) {
        // Hiding uses INVISIBLE, so the container keeps its space in the layout; showing always
        // resets to the all-listings tab.
        listingsContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) listingsFragment.showAllTab();
    }

    /** The sales list is open on its "My Route" tab. */
    public boolean isMyRouteOpen() {
        ViewPager pager = findViewById(R.id.listings_pager);
        // Index 1 is the pager's second page; the list itself must also be visible.
        return listingsContainer.getVisibility() == View.VISIBLE && pager != null && pager.getCurrentItem() == 1;
    }

    /** Draws the day's route as a line through its sales in route order; zoom fits the camera to it. */
    public void updateRouteLines(boolean zoom) {
        if (googleMap == null) return;
        // The old line goes first, so only one route line is on the map.
        if (routeLine != null) routeLine.remove();
        PolylineOptions line = new PolylineOptions().color(getResources().getColor(R.color.app_tint_blue)).width(8);
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        List<SaleListing> route = state.getSalesForCurrentDay();
        for (SaleListing sale : route) {
            LatLng point = new LatLng(sale.location.getLatitude(), sale.location.getLongitude());
            line.add(point);
            bounds.include(point);
        }
        routeLine = googleMap.addPolyline(line);
        // An empty route leaves the camera alone, since building bounds from no points throws; 100
        // is the padding around the route.
        if (zoom && !route.isEmpty()) googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
    }

    /** After the route changed: renumber the markers, refresh the route list and sync the route when signed in. */
    public void commitRouteChanges() {
        // Markers renumber from the new order before the route list refreshes.
        refreshMarkers(false);
        listingsFragment.refreshRoute();
        if (ServerSync.getInstance().hasGoogleToken()) {
            // The push runs off the UI thread, and only when signed in.
            new Thread(() -> ServerSync.getInstance().pushRoutesToServer()).start();
        }
    }

    /** Draws the optimized route the directions reply describes and shows its distance and duration. */
    public void drawDirections(String directionsJson) {
        if (googleMap == null) return;
        // The previous directions line is removed, so only the latest reply is drawn.
        if (directionsLine != null) directionsLine.remove();
        directionsLine = googleMap.addPolyline(new DirectionsParser(directionsJson, "blue").toPolylineOptions());
        refreshRouteInfo();
    }

    /** Opens the settings menu and runs one of its items. */
    public void openMenuItem(int menuId) {
        openSettings();
        // The drawer opens and the menu state refreshes before the action runs.
        handleMenuAction(menuId);
    }

    private void openSettings() {
        usageMetrics.incrementSettingsOpened();
        drawer.openDrawer(GravityCompat.START);
        settingsFragment.updateMenuState();
    }

    public void refreshRouteInfo() {
        listingsFragment.refreshRoute();
    }

    /** Purchases are known once billing connects: refresh what access unlocks and apply a promotion bought earlier. */
    @Override
    public void onSubscriptionStateChanged(boolean hasAccess) {
        settingsFragment.updateMenuState();
        subscriptionManager.checkPromoSale(result -> {
            if (result instanceof Purchase) {
                Purchase purchase = (Purchase) result;
                // Only a promotion purchase whose token has a stored latitude entry in the billing
                // preferences is applied; other results are ignored.
                if (getSharedPreferences("billing", 0).contains(purchase.getPurchaseToken() + "_lat")) {
                    SalePromotion.promoteSavedSale(this, purchase.getPurchaseToken(), new PromotionPurchaseCallback(this, purchase));
                }
            }
        });
    }

    /** Opens the subscription screen. */
    public void SubscribeClick(View view) {
        startActivityForResult(new Intent(this, SubscriptionActivity.class), REQUEST_SUBSCRIBE);
    }

    /** My Route's share button: stores the day's route on the server under a new id and sends its link. */
    public void ShareRouteClick(View view) {
        // An empty route is not shared.
        if (state.getSalesForCurrentDay().isEmpty()) return;
        String shareId = MapState.randomId(8);
        // The day is taken on the UI thread, so the link names the day shown when the button was
        // tapped.
        int day = state.getDay();
        new Thread(() -> {
            // Nothing is sent when the server doesn't store the route.
            if (!ServerSync.getInstance().shareRoute(shareId)) return;
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "https://app.example/customroute?unique_id=" + shareId + "&day=" + day);
            runOnUiThread(() -> startActivity(Intent.createChooser(send, "Share route")));
        }).start();
    }

    /** A 1.99 subscriber is offered the upgrade: the same subscription screen. */
    public void showUpgrade() {
        SubscribeClick(null);
    }

    /** What the settings menu's buttons, switches and toggles do to the map. */
    public void handleMenuAction(int viewId) {
        // Each branch reads what the settings already hold, so a call reapplies the current state;
        // onMapReady relies on this for tiles and traffic. The map branches do nothing until the
        // map exists.
        SharedPreferences prefs = getSharedPreferences("YSTM_prefs", 0);
        if (viewId == R.id.style_toggle_group) {
            AppCompatDelegate.setDefaultNightMode(prefs.getInt("style", -1));
        } else if (viewId == R.id.tiles_toggle_group && googleMap != null) {
            // Only the value 1 selects satellite; the default 0 or any other value gives the
            // normal map.
            googleMap.setMapType(prefs.getInt("mapTiles", 0) == 1 ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
        } else if (viewId == R.id.trafficswitch && googleMap != null) {
            googleMap.setTrafficEnabled(prefs.getBoolean("showTraffic", false));
        } else if (viewId == R.id.drivingmodeswitch) {
            if (prefs.getBoolean("driving_mode", false)) startDrivingMode(); else stopDrivingMode();
        } else if (viewId == R.id.crowdsourceswitch) {
            if (prefs.getBoolean("cymemex", false)) {
                settingsFragment.showCymemexExplanation(this);
                startCrowdSource();
            } else {
                stopCrowdSource();
            }
        } else if (viewId == R.id.markviewedsalesswitch || viewId == R.id.declutterswitch) {
            refreshMarkers(false);
        } else if (viewId == R.id.sign_in_menu_button || viewId == R.id.route_syncing_menu_button) {
            pushRouteBeforeSync = !ServerSync.getInstance().hasGoogleToken();   // a sign-in there keeps the device's route
            startActivityForResult(new Intent(this, RouteSyncActivity.class), REQUEST_ROUTE_SYNC);
        } else if (viewId == R.id.subscription_menu_button) {
            SubscribeClick(null);
        } else if (viewId == R.id.keywords_menu_button) {
            startActivityForResult(new Intent(this, KeywordColorFilterActivity.class), REQUEST_KEYWORDS);
        } else if (viewId == R.id.tips_and_tricks_button) {
            startActivity(new Intent(this, TutorialPagerActivity.class));
        } else if (viewId == R.id.privacy_button) {
            PolicyDialog.show(this, new MapV2FinishCallback(this));
        } else if (viewId == R.id.add_sales_menu_button) {
            startActivity(new Intent(this, ContributeSalesActivity.class));
        } else if (viewId == R.id.search_menu_button) {
            // The drawer closes and the list opens before its search box takes focus, since the
            // box sits inside the list.
            drawer.closeDrawers();
            showList(true);
            findViewById(R.id.listing_searchview).requestFocus();
        } else if (viewId == R.id.change_location_button) {
            askForLocation();
        } else if (viewId == R.id.change_radius_button) {
            askForRadius();
        }
    }

    /** The user types an address; the sales are then searched around it instead of the device's location. */
    private void askForLocation() {
        EditText address = new EditText(this);
        new AlertDialog.Builder(this, R.style.Theme_AlertDialog)
                .setTitle("Search location")
                .setView(address)
                .setPositiveButton("Search here", (dialog, which) -> new Thread(() -> {
                    // The lookup runs on a worker thread and its result is applied on the UI
                    // thread.
                    Address found = AddressLookup.lookupAddress(address.getText().toString());
                    runOnUiThread(() -> {
                        if (found == null) {
                            new SlidingButton((RelativeLayout) findViewById(R.id.mainlayout), "Address not found", R.color.toast_warning, 300, 3000);
                            return;
                        }
                        // The found address becomes the manual location, which searchLocation
                        // prefers over the device fix.
                        state.setManualLocation(new MicroGeoPoint(found.getLatitude(), found.getLongitude()));
                        AnalyticsTracker.getInstance(this).setUsingCustomLocation(true);
                        drawer.closeDrawers();
                        reloadSales();
                    });
                }).start())
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void askForRadius() {
        int[] miles = {5, 10, 25, 50};
        new AlertDialog.Builder(this, R.style.Theme_AlertDialog)
                .setTitle("Search radius")
                .setItems(new String[]{"5 miles", "10 miles", "25 miles", "50 miles"}, (dialog, which) -> {
                    // The tapped index picks from the arrays in the same order: tapping "25 miles"
                    // (index 2) stores 25.
                    getSharedPreferences("YSTM_prefs", 0).edit().putInt("search_radius", miles[which]).apply();
                    AnalyticsTracker.getInstance(this).setSearchRadiusValue(miles[which]);
                    drawer.closeDrawers();
                    reloadSales();
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ROUTE_SYNC) {
            settingsFragment.updateMenuState();
            // Signed in after the sync screen, a full reload reads the synced route; otherwise the
            // icons are only repainted.
            refreshMarkers(ServerSync.getInstance().hasGoogleToken());
        } else if (requestCode == REQUEST_SALE_DETAILS && resultCode == RESULT_OK && data != null) {
            // Handled in order: the subscription screen if asked for, then the markers, then the
            // route, and the shown marker is selected last.
            if (data.getBooleanExtra("subscribe", false)) {
                SubscribeClick(null);
            }
            refreshMarkers(data.getBooleanExtra("requireFullMapRedraw", false));
            if (data.getBooleanExtra("routeStatusChanged", false)) {
                updateRouteLines(false);
                commitRouteChanges();
                listingsFragment.reloadRoute();
            }
            // String.valueOf turns a missing id into the key "null" rather than null.
            SaleListing shown = (SaleListing) state.sales.get(String.valueOf(data.getStringExtra("markerid")));
            if (shown != null && shown.mapSource != null) selectMarker(shown.mapSource.marker);
        } else if (requestCode == REQUEST_SUBSCRIBE) {
            // Access is checked again after the subscription screen before the menu and markers
            // reflect it.
            subscriptionManager.refreshAccess();
            settingsFragment.updateMenuState();
            refreshMarkers(false);
        } else if (requestCode == REQUEST_KEYWORDS && resultCode == RESULT_OK) {
            refreshMarkers(false);
            listingsFragment.redrawListings();
        } else if (requestCode == REQUEST_ADD_SALE && resultCode == RESULT_OK && data != null) {
            // The tip shows only when the unlock wasn't already reported; a missing extra keeps
            // each flag's previous value.
            if (data.getBooleanExtra("didUnlockSub", false) && !didUnlockSub) tips.showAdvancedFeaturesTip(this, findViewById(R.id.toolbar));
            didAddSale = data.getBooleanExtra("didAddSale", didAddSale);   // absent after a delete
            didUnlockSub = data.getBooleanExtra("didUnlockSub", didUnlockSub);
            // A reload after an added sale makes it appear on the map and in the list.
            if (didAddSale) reloadSales();
        }
    }
}
