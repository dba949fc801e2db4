package com.telvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import app.sales.MarkerDatabase;
import app.ui.MapState;
import app.ui.SaleListing;

import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SaleDetailsTest {
    private Activity map;

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
        StandInServer.reset();
        // MapState is a singleton that outlives a test, so its sales are cleared before the two
        // below are added; marker() waits for exactly two markers.
        MapState.getInstance().sales.clear();
        AppHost.setLocation(47.615, -122.32);
        AppHost.addSaleToday("Garage sale", "Tools and toys", "12 Oak St", 47.61, -122.33);
        AppHost.addSaleToday("Moving sale", "Furniture and lamps", "40 Pine Ave", 47.62, -122.31);
        map = AppHost.launch(AppHost.launcherIntent());
    }

    @After
    public void tearDown() {
        AppHost.closeAll();
    }

    /**
     * Markers appear only after the map has loaded, so this idles until both exist; an unknown
     * title fails the test with an AssertionError that names it.
     */
    private Marker marker(String title) {
        AppHost.idleUntil(() -> AppHost.googleMap(map).getMarkers().size() == 2);
        for (Marker marker : AppHost.googleMap(map).getMarkers()) {
            if (marker.getTitle().equals(title)) return marker;
        }
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void tappingAMarkersInfoWindowShowsTheSaleAndMarksItViewed() {
        Marker moving = marker("Moving sale");
        AppHost.googleMap(map).clickMarker(moving);
        AppHost.googleMap(map).clickInfoWindow(moving);

        // getNextStartedActivity returns the intent the info-window click started, which
        // Robolectric records without running it.
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals(SaleInfoPagerActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(moving.getId(), details.getStringExtra("markerid"));

        // The details screen is built from that very intent, so it sees the same "markerid" extra
        // the map put in.
        Activity pager = AppHost.track(Robolectric.buildActivity(SaleInfoPagerActivity.class, details)).setup().get();
        TextView title = pager.findViewById(R.id.saleinfo_details_title);
        // The title text fills in after setup, so the test waits until it is shown with the sale's
        // title before it asserts.
        AppHost.idleUntil(() -> title != null && title.isShown() && title.getText().toString().equals("Moving sale"));

        assertEquals("Moving sale", title.getText().toString());
        // The marker id is the key of MapState's sales map; the cast is needed because its values
        // are untyped.
        SaleListing sale = (SaleListing) MapState.getInstance().sales.get(moving.getId());
        assertTrue(MarkerDatabase.getInstance().loadStatus(sale, MapState.getInstance().getDay()).data.viewed);
    }
}
