package com.telvono;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.analytics.MicroGeoPoint;
import app.analytics.ToolbarSpinnerAdapter;
import app.events.SaleListChangedEvent;
import app.map.MapSource;
import app.events.SaleSelectedEvent;
import app.sales.MarkerDatabase;
import app.subfeatures.MarkerBitmaps;
import app.subfeatures.PolicyDialog;
import app.ui.ListingsFragment;
import app.ui.MapState;
import app.ui.SaleListing;
import app.ui.SlidingButton;
import subscription.SubscriptionManager;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The main screen: the day's sales on the map around the user's location, and the sales list.
 */
public class MapV2 extends AppCompatActivity implements OnMapReadyCallback {
    SubscriptionManager subscriptionManager;
    private final MapState state = MapState.getInstance();
    private GoogleMap googleMap;
    private ListingsFragment listingsFragment;
    private View listingsContainer;
    private Marker selectedMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapv2);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        subscriptionManager = new SubscriptionManager(this);
        state.setTimestamp(System.currentTimeMillis() / 1000);
        int day = getIntent().getIntExtra("loadRouteDay", -1);
        state.setDay(day >= 0 && day <= 6 ? day : MapState.dayOfWeekOf(System.currentTimeMillis() / 1000), false);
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
                if (position != state.getDay()) state.setDay(position, true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        listingsContainer = findViewById(R.id.listings_container);
        listingsFragment = (ListingsFragment) getSupportFragmentManager().findFragmentById(R.id.listings_container);
        if (listingsFragment == null) {
            listingsFragment = new ListingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.listings_container, listingsFragment).commitNow();
        }
        findViewById(R.id.list_button).setOnClickListener(v -> showList(listingsContainer.getVisibility() != View.VISIBLE));

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = new MapFragment();
            getFragmentManager().beginTransaction().add(R.id.map, mapFragment).commitNow();
        }
        mapFragment.getMapAsync(this);

        if (getSharedPreferences("profile", 0).getLong("policy_accepted_ts", 0L) == 0L) {
            PolicyDialog.show(this, new MapV2FinishCallback(this));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setOnMarkerClickListener(marker -> {
            selectMarker(marker);
            return true;
        });
        locateAndLoad();
    }

    /** Takes the device's last fix when location is permitted, else the manual or saved location. */
    private void locateAndLoad() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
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
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            reloadSales();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locateAndLoad();
        }
    }

    /** Where the sales are looked for: the manual location, else the last fix, else the saved one. */
    private MicroGeoPoint searchLocation() {
        MicroGeoPoint saved = state.getSavedLocation(this);
        return state.resolveLocation(saved.getLatitude(), saved.getLongitude());
    }

    public boolean hasLocation() {
        return !state.needsLocation() || state.getSavedLocation(this).getLatMicro() != 0;
    }

    /** Requests the selected day's listings around the search location and shows them. */
    public void reloadSales() {
        MicroGeoPoint center = searchLocation();
        int day = state.getDay();
        String url = state.getBaseUrl() + "/listings.php?lat=" + center.getLatitude() + "&lng=" + center.getLongitude() + "&day=" + day;
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(center.getLatitude(), center.getLongitude()), 12));
        }
        if (!MapState.isNetworkAvailable(this)) {
            new SlidingButton((RelativeLayout) findViewById(R.id.mainlayout),
                    "No network connection: cannot load sales", R.color.toast_warning, 300, 3000);
            return;
        }
        listingsFragment.refreshListings();
        new Thread(() -> {
            Map<String, SaleListing> loaded = null;
            try (Response response = state.getOrCreateHttpClient(this).newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(response.body().string());
                    state.loadUnlockSetting(json);
                    loaded = parseListings(json.getJSONArray("listings"), center, day);
                }
            } catch (Exception e) {
                // No network or a bad reply: the screen keeps what it shows.
            }
            Map<String, SaleListing> result = loaded;
            runOnUiThread(() -> showSales(result));
        }).start();
    }

    private Map<String, SaleListing> parseListings(JSONArray records, MicroGeoPoint center, int day) throws Exception {
        Map<String, SaleListing> listings = new HashMap<>();
        for (int i = 0; i < records.length(); i++) {
            SaleListing parsed = new SaleListing(records.getJSONObject(i));
            if (parsed.location == null) continue;
            SaleListing listing = MarkerDatabase.getInstance().getMarkerOrDefault(parsed, day);
            if (listing != parsed) listing.updateFrom(parsed);
            MarkerDatabase.getInstance().loadStatus(listing, day);
            listing.maxDistance = center.distanceTo(listing.location);
            listings.put(listing.data.url, listing);
        }
        return listings;
    }

    private void showSales(Map<String, SaleListing> loaded) {
        if (loaded == null || googleMap == null || isFinishing()) {
            listingsFragment.updateListings();
            return;
        }
        googleMap.clear();
        state.sales.clear();
        selectedMarker = null;
        for (SaleListing listing : loaded.values()) {
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(listing.location.getLatitude(), listing.location.getLongitude()))
                    .title(listing.data.title)
                    .snippet(listing.data.address)
                    .icon(BitmapDescriptorFactory.fromBitmap(markerIcon(listing))));
            listing.mapSource = new MapSource(marker);
            state.sales.put(marker.getId(), listing);
        }
        listingsFragment.updateListings();
        listingsFragment.reloadListings();
    }

    /** The marker's picture: its colour, its number in the route, and its done / visited / promoted state. */
    private android.graphics.Bitmap markerIcon(SaleListing listing) {
        return MarkerBitmaps.buildMarkerBitmap(this, state.indexOfSale(listing), listing.data.color,
                listing.isPromoted(), listing.data.markedDone, listing.data.viewed, listing.isPromoted(),
                !"null".equals(String.valueOf(listing.data.listingError)));
    }

    /** Redraws every marker's icon from its sale's current state; a full redraw reloads the sales. */
    public void refreshMarkers(boolean redraw) {
        if (redraw) {
            reloadSales();
            return;
        }
        for (SaleListing listing : (Iterable<SaleListing>) state.sales.values()) {
            if (listing.mapSource != null) {
                MarkerDatabase.getInstance().loadStatus(listing, state.getDay());
                listing.mapSource.marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon(listing)));
            }
        }
    }

    private void selectMarker(Marker marker) {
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
            boolean match = event.point != null ? listing.location.isNear(event.point)
                    : event.saleId != null ? event.saleId.equals(entry.getKey())
                    : state.indexOfSale(listing) == event.position;
            if (match && listing.mapSource != null) {
                showList(false);
                selectMarker(listing.mapSource.marker);
                return;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaleListChanged(SaleListChangedEvent event) {
        reloadSales();
    }

    /** The list's row of the already selected sale was tapped again: back to that sale on the map. */
    public void onListingReselected() {
        showList(false);
        if (selectedMarker != null) selectMarker(selectedMarker);
    }

    private void showList(boolean show) {
        listingsContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) listingsFragment.showAllTab();
    }

    /** The sales list is open on its "My Route" tab. */
    public boolean isMyRouteOpen() {
        ViewPager pager = findViewById(R.id.listings_pager);
        return listingsContainer.getVisibility() == View.VISIBLE && pager != null && pager.getCurrentItem() == 1;
    }

    public void updateRouteLines(boolean zoom) {
    }

    public void commitRouteChanges() {
    }

    public void drawDirections(String directionsJson) {
    }

    public void openMenuItem(int menuId) {
    }

    public void refreshRouteInfo() {
    }

    public void SubscribeClick(View view) {
    }

    public void showUpgrade() {
    }

    public void handleMenuAction(int viewId) {
    }
}
