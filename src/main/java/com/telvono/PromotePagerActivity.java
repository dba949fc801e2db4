/*
 * Runs a paged walkthrough for promoting one sale, with a map above the pager whose markers change
 * as the user moves between pages, and finishes by posting the promotion once a purchase or saved
 * coupon is in hand. onCreate reads the sale and its coordinates from the intent, then builds the
 * pager and the map fragment; both onMapReady and each page change go through updateMapForPage.
 * Reaching page index 3 starts billing. An existing unapplied purchase or coupon is offered
 * through purchaseCallback, and new purchases arrive through purchaseListener. postPromotion sends
 * the location, and PromotePostCallback then spends the coupon or acknowledges the purchase before
 * onConsumeResult shows the success dialog, whose OK finishes with RESULT_OK.
 */
package com.telvono;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import app.analytics.ResultCallback;
import app.subfeatures.WindowInsetsHelper;
import app.ui.Note;
import app.ui.PromotePagerAdapter;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.telvono.utilities.ExtendedViewPager;
import com.telvono.utilities.GlobalAppClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import androidx.core.view.WindowCompat;

import subscription.PurchaseListener;
import subscription.SubscriptionManager;

 public class PromotePagerActivity extends AppCompatActivity
            implements OnMapReadyCallback {

    /**
     * Null until onMapReady delivers the map; updateMapForPage returns early while it is null.
     */
    private GoogleMap googleMap;
    private MapFragment mapFragment;
    private Menu optionsMenu;
    PromotePagerAdapter pagerAdapter;
    ExtendedViewPager viewPager;
    Note sale;
    LatLng saleLocation;
    private Marker saleMarker;
    /**
     * Static, so the list outlives this activity instance; it holds the sample markers scattered
     * on page 1.
     */
    private static List randomMarkers = new ArrayList();
    /**
     * Loaded from preferences in onCreate; PromotePostCallback clears it and writes it back once a
     * coupon promotion posts successfully.
     */
    static boolean couponAvailable;
    String tag = "YSTM";
    /**
     * Set by purchaseCallback or onPurchaseUpdate; once it is non-null, onPurchaseUpdate ignores
     * later updates, and PromotePostCallback acknowledges it for paid promotions.
     */
    Purchase purchase;

    /**
     * Back face of the card, put into the top container in place of the map by toggleCardFlip.
     */
    public static class CardBackFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_card_back, container, false);
        }
    }

    /**
     * True while the card back sits on the fragment back stack; page 2 and page 3 use it to decide
     * which way to flip.
     */
    private boolean flipped = false;
    /**
     * Flipping forward replaces the map with the card back and pushes the transaction, so flipping
     * back can simply pop it. The last two animators run on that pop, reversing the first two.
     */
    private void toggleCardFlip() {
        if (flipped)
        {
            getFragmentManager().popBackStack();
            flipped = false;
        }
        else {
            flipped = true;
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                            R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                    .replace(R.id.promote_top_container, new CardBackFragment())
                    .addToBackStack(null).commit();
        }
    }

    /**
     * Called by PromotePostCallback from its network or billing callback, so the dialog is posted
     * to the UI thread; a false result shows nothing.
     */
    final void onConsumeResult(boolean jsonResultIsSuccess) {
        String msg = "Consumption finished,  result: " + jsonResultIsSuccess;
        if (jsonResultIsSuccess)
        {
            runOnUiThread(this::onPurchaseConsumed);
        }
    }

    /**
     * Skipped while finishing, so no dialog opens on a closing activity; runOnUiThread lets
     * callers on any thread use it.
     */
    final void showErrorMessage(String message)
    {
        if (!isFinishing())
            runOnUiThread(() -> showPurchaseError(message));
    }
    private void showPendingMessage()
    {
        if (!isFinishing())
            runOnUiThread(this::showPendingDialog);
    }

    private void onPurchaseConsumed() {
        showPromoteSuccess();
    }

    /**
     * Only the "promote_sale" product is handled. PURCHASED stores the purchase and posts the
     * promotion at once. PENDING saves the location with the purchase token so it can be applied
     * later, then shows the pending dialog. Any other state does nothing.
     */
    private void onPurchaseUpdate(String inappsku, int state, Purchase purchase) {
        if (this.purchase != null)
            return;
        if (inappsku != null && inappsku.equals("promote_sale")) {
            if (state == Purchase.PurchaseState.PURCHASED) {
                this.purchase = purchase;
                postPromotion();
            }
            else if (state == Purchase.PurchaseState.PENDING) {
                SalePromotion.saveSaleLocation(this,saleLocation, sale, purchase.getPurchaseToken());
                showPendingMessage();
            }
            else {
                String msg = "purchaseListener: Bad purchase state... " + state;
            }
        }
    }

    /**
     * Receives the result of checkPromoSale when billing starts, and offers to apply an earlier
     * purchase or a saved coupon to this sale.
     */
    ResultCallback purchaseCallback = new ResultCallback() {
        public void handlePurchaseResult(Purchase purchase)
        {
            // A null purchase with no coupon means there is nothing to apply, so no dialog
            // appears.
            if (purchase != null || couponAvailable)
            {
                PromotePagerActivity.this.purchase = purchase;
                String msgTitle = null;
                String msg = null;
                // A pending purchase gets a status message instead of the apply prompt, but both
                // messages go through the same Yes/No dialog.
                if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    msgTitle = "Purchase Status";
                    msg = "Your purchase is still pending.";
                }
                else {
                    msgTitle = "Promote This Sale";
                    msg = "You have already purchased a promotion that has not yet been applied.  " +
                            "Do you want to apply your saved promote for this sale?";
                }
                if (!PromotePagerActivity.this.isFinishing()) {
                    // Copies into effectively final locals, because msgTitle and msg are
                    // reassigned and the lambda cannot capture them.
                    String title = msgTitle;
                    String bodyMessage = msg;
                    runOnUiThread(() -> showConfirmDialog(title, bodyMessage));
                }
            }
        }

        @Override
        public void onResult(Object result) {
            handlePurchaseResult((Purchase) result);
        }

        private void showConfirmDialog(String msgTitle, String msg) {
            new AlertDialog.Builder(PromotePagerActivity.this, R.style.Theme_AlertDialog)
                    .setTitle(msgTitle)
                    .setMessage(msg)
                    .setPositiveButton("Yes", (d, w) -> onYesChosen(d,w))
                    .setNegativeButton("No", (d, w) -> onNoChosen(d, w))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
        // Posts using the stored purchase; with a null purchase, PromotePostCallback takes the
        // coupon path.
        private void onYesChosen(DialogInterface dialog, int which)
        {
            postPromotion();
        }
        // Closes without setting a result, so the caller receives the default RESULT_CANCELED.
        private void onNoChosen(DialogInterface dialog, int which)
        {
            finish();
        }
    };

    /**
     * Registered in initBilling and removed in onDestroy.
     */
    PurchaseListener purchaseListener =
                (inappsku, state, purchase) -> {
                    onPurchaseUpdate(inappsku, state, purchase);
                };

    private void showPurchaseError(String message) {
        new AlertDialog.Builder(this, R.style.Theme_AlertDialog)
                .setTitle("Purchase Error")
                .setMessage(message + "  Your promotion is saved."
                        + "  Please wait a minute then return to this page to apply your pending " +
                        "promotion when prompted (do not re-purchase!).\n\n" +
                        "  If the issue continues contact support at help@listings.example.")
                .setPositiveButton("OK", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void onPendingOk(DialogInterface dialog, int which)
    {
        finishWithResult(true);
    }

    /**
     * OK finishes with RESULT_OK, the same result as a successful promotion.
     */
    private void showPendingDialog()
    {
        new AlertDialog.Builder(this, R.style.Theme_AlertDialog)
                .setTitle("Purchase Pending")
                .setMessage("Your purchase is pending. Check back when the transaction is completed.")
                .setPositiveButton("OK", (d, w) -> onPendingOk(d, w))
                .setIcon(android.R.drawable.ic_dialog_info).show();
    }

    private void onSuccessOk(DialogInterface dialog, int which)
    {
        finishWithResult(true);
    }

    /**
     * Not cancelable, so the user must press OK, which finishes with RESULT_OK.
     */
    private void showPromoteSuccess() {
        if (!isFinishing()) {
            new AlertDialog.Builder(this, R.style.Theme_AlertDialog)
                    .setTitle("Promote Successful")
                    .setMessage("Thank you for promoting your sale with Yard Sale Treasure Map.")
                    .setPositiveButton("OK", (dlg, which) -> onSuccessOk(dlg, which))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setCancelable(false)
                    .show();
        }
    }

    SubscriptionManager billingManager;

    /**
     * Only exceptions thrown while starting the request land in the catch; network failures and
     * server replies come back through PromotePostCallback.
     */
    private void postPromotion() {
        try {
            SalePromotion.promotePoint(saleLocation, new PromotePostCallback(this));
        } catch (Exception e) {
           showErrorMessage("There was an error talking to the server.");
        }
    }

    /**
     * The null guard keeps repeat visits to page 3 from creating a second manager or registering
     * the listener twice. Existing purchases are checked before the listener is added.
     */
    private void initBilling()
    {
        if (billingManager != null)
            return;
        billingManager = new SubscriptionManager(getApplicationContext());
        billingManager.startConnection(getApplicationContext());
        billingManager.checkPromoSale(purchaseCallback);
        billingManager.addPurchaseListener(purchaseListener);
    }

    /**
     * Requires initBilling to have run first, because billingManager is null until then.
     */
    public void loadPurchases()
    {
        billingManager.launchPromotion(this);
    }

    public void goToNextPage()
    {
        // Stops at the last page; with four pages, index 3 stays put.
        int i = viewPager.getCurrentItem();
        if (i < pagerAdapter.getCount() - 1)
            viewPager.setCurrentItem(++i);
    }

    /**
     * Counts the sample markers added by the current timer; it is reset each time page 1 starts a
     * new one.
     */
    private static int markerCount = 0;
    private Timer markerTimer;
    /**
     * Recentres on the sale at zoom 15, then draws that page's markers. Page 0 shows only the sale
     * marker with its info window. Page 1 scatters sample markers around the sale. Page 2 turns
     * the sale marker into a star. Page 3 starts billing and flips the card.
     */
    private void updateMapForPage() {
        // onMapReady runs this again once the map is there.
        if (googleMap == null)
            return;
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(saleLocation, 15.0f));
        if (viewPager == null)
            return;
        if (viewPager.getCurrentItem() == 0) {
            // Removes the sample markers from the map; the list itself is emptied when page 1
            // starts a new round.
            for (Object m : randomMarkers)
                ((Marker) m).remove();
            if (saleMarker != null)
                saleMarker.remove();
            // Any old sale marker is removed first, so only one sale marker is on the map.
            saleMarker = googleMap.addMarker(new MarkerOptions()
                    .position(saleLocation)
                    .title(sale.title)
                    .snippet(sale.address)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red)));
            saleMarker.showInfoWindow();
        }
        else if (viewPager.getCurrentItem() == 1) {
            if (saleMarker != null) {
                saleMarker.hideInfoWindow();
                saleMarker.remove();
            }
            saleMarker = googleMap.addMarker(new MarkerOptions()
                    .position(saleLocation)
                    .title(sale.title)
                    .snippet(sale.address)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red)));

            // Cancelling the previous timer keeps a return to page 1 from running two scatter
            // timers at once.
            if (markerTimer != null)
                markerTimer.cancel();
            for (Object m : randomMarkers)
                ((Marker) m).remove();
            randomMarkers.clear();
            markerCount = 0;
            // Scatter up to 20 sample markers around the sale, one every 200 ms
            Timer timer = new Timer();
            markerTimer = timer;
            // The task first runs after 200 ms and then every 200 ms, on the timer's own thread.
            // It stops itself after 20 markers (about 4 s), when the map is gone, or when the user
            // is back on page 0. Markers are added on the UI thread, because GoogleMap must be
            // used from the main thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (markerCount >= 20 || googleMap == null || viewPager.getCurrentItem() == 0) {
                        timer.cancel();
                        return;
                    }
                    markerCount++;
                    runOnUiThread(() -> addRandomMarker());
                }

                private void addRandomMarker() {
                    if (googleMap != null) {
                        Random r = new Random();
                        // nextInt(1000) gives 0..999, so the offset runs from -0.005 to 0.00499
                        // degrees; for example, 742 gives (742 - 500) / 100000 = 0.00242.
                        double lat = saleLocation.latitude + (r.nextInt(1000) - 500.0) / 100000;
                        double lng = saleLocation.longitude + (r.nextInt(1000) - 500.0) / 100000;
                        LatLng latLng = new LatLng(lat, lng);
                        Marker marker = googleMap.addMarker(
                                new MarkerOptions().position(latLng).title("Yard Sale")
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red))
                        );
                        randomMarkers.add(marker);
                    }
                }
            }, 200, 200);

        }
        else if (viewPager.getCurrentItem() == 2) {
            // Returning from page 3 flips the card back so the map shows again.
            if (flipped)
                toggleCardFlip();
            // The sale marker can be null here if the map became ready while this page was already
            // showing.
            if (saleMarker == null)
                saleMarker = googleMap.addMarker(new MarkerOptions().position(saleLocation).title(sale.title).snippet(sale.address));
            saleMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.star_marker_red));
            // A z-index of 1 draws the star above the sample markers, which keep the default of 0.
            saleMarker.setZIndex(1.0f);
        }
        else if (viewPager.getCurrentItem() == 3) {
            // Pages change one step at a time and page 2 always unflips the card, so this toggle
            // shows the card back.
            initBilling();
            toggleCardFlip();
        }
    }

    private void finishWithResult(boolean success)
    {
        Intent resultData = new Intent();
        // The intent carries no extras; the caller only reads the result code.
        setResult(success ? RESULT_OK : RESULT_CANCELED, resultData);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promote_pager);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsHelper.bindInsetHeight(findViewById(R.id.root_layout), findViewById(R.id.status_bar_overlay));
        Toolbar toolbar = findViewById(R.id.promote_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without "saledata", sale and saleLocation stay unset.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("saledata")) {
                sale = (Note) getIntent().getExtras().getSerializable("saledata");
                double lat = getIntent().getExtras().getDouble("lat");
                double lng = getIntent().getExtras().getDouble("lng");
                saleLocation = new LatLng(lat, lng);
            }
        }
        // A latitude of exactly 0.0, which is also what getDouble returns when "lat" is absent, is
        // treated as no location.
        if (saleLocation.latitude == 0.0) {
            finish();
        }

        SharedPreferences prefs = getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
        // Defaults to false when no coupon has been stored.
        couponAvailable = prefs.getBoolean("promote_coupon", false);

        pagerAdapter = new PromotePagerAdapter(
                getSupportFragmentManager(), sale);
        viewPager = findViewById(R.id.promote_pager);
        viewPager.setAdapter(pagerAdapter);

        // The map goes into the same container that toggleCardFlip later replaces with the card
        // back; getMapAsync calls onMapReady once the map is ready.
        mapFragment = new MapFragment();
        getFragmentManager().beginTransaction()
                .add(R.id.promote_top_container, mapFragment)
                .commit();
        mapFragment.getMapAsync(this);


        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateMapForPage();
                // The menu may not be created yet; onCreateOptionsMenu stores it for later.
                if (optionsMenu != null) {
                    optionsMenu.findItem(R.id.promote_prev_menu_item).setEnabled(position != 0);
                    optionsMenu.findItem(R.id.promote_next_menu_item).setEnabled(position < pagerAdapter.getCount() - 1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater()
                .inflate(R.menu.promote_menu, menu);
        // Kept so onPageSelected can enable or disable the prev and next items.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingManager != null) {
            // Unregistering stops the billing manager from calling back into this destroyed
            // activity.
            billingManager.removePurchaseListener(purchaseListener);
            billingManager = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selected = viewPager.getCurrentItem();

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Prev and next move one page at a time and stop at the first and last pages.
            case R.id.promote_prev_menu_item:
                if (selected > 0)
                    viewPager.setCurrentItem(selected - 1);
                break;
            case R.id.promote_next_menu_item:
                if (selected < pagerAdapter.getCount() - 1)
                    viewPager.setCurrentItem(selected + 1);
                break;
            }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        GlobalAppClass app = (GlobalAppClass) getApplication();
        app.trackScreen("Promote");
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // moveCamera jumps straight to the sale; updateMapForPage then animates to the same spot
        // and draws the current page's markers.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(saleLocation, 15.0f));
        updateMapForPage();
    }

}
