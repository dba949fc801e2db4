/*
 * Shows sale details in a ViewPager2, one SaleInfoFragment page per SaleListing supplied by
 * SaleInfoPagerAdapter, starting at the page for the "markerid" extra. Initial display and every
 * page selection go through showSale, which updates currentSale, gives a newly visible fragment
 * its sale and sets the action bar title. Options menu picks, the back key and layout click
 * handlers are forwarded to the visible page's fragment, and updateMenuForSale adjusts the
 * inflated menu for a given sale. For users without access, an ad banner is added that hides in
 * landscape. Action-bar showcase tips are posted six seconds after creation and shown only if the
 * activity is then resumed.
 */
package com.telvono;

import app.analytics.AnalyticsTracker;
import app.analytics.ShowcaseTips;
import app.analytics.UsageMetrics;
import app.subfeatures.WindowInsetsHelper;
import app.ui.MapState;
import app.ui.SaleInfoPagerAdapter;
import app.ui.SaleListing;
import subscription.SubscriptionManager;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.Method;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import androidx.core.view.WindowCompat;

/**
 * Activity hosting a {@link ViewPager2} of {@link SaleInfoFragment}s, one
 * per sale.
 */
public class SaleInfoPagerActivity extends androidx.appcompat.app.AppCompatActivity {
    private final String TAG = SaleInfoPagerActivity.class.getSimpleName();

    SaleInfoPagerAdapter adapter;
    ViewPager2 pager;
    /** Cached pointer to the fragment for the currently visible page. */
    SaleInfoFragment currentFragment;
    /** The sale presented on the currently visible page. */
    SaleListing currentSale;
    protected Menu optionsMenu;
    private AdView adView;
    private UsageMetrics usageMetrics;

    private ShowcaseTips showcaseTips;
    /**
     * Set true in onResume and false in onPause; it gates the delayed toolbar tips.
     */
    private boolean resumed = false;

    /**
     * Returns the {@link SaleInfoFragment} backing the currently visible
     * pager page.
     *
     * @return the fragment for the current page.
     */
    private SaleInfoFragment getCurrentFragment() {
        int currentItem = pager.getCurrentItem();
        return (SaleInfoFragment) adapter.getFragmentAt(currentItem);
    }

    /**
     * Shows the sale at the pager's current item.
     */
    private void showCurrentSale() {
        int currentItem = pager.getCurrentItem();
        showSale(currentItem);
    }

    /**
     * Shows the action-bar route and colour tips if the activity is resumed.
     */
    private void refreshToolbarActions(Toolbar toolbar) {
        // The tips are posted once from onCreate; if the activity is paused when the delay
        // expires, they are skipped and not retried.
        if (this.resumed) {
            this.showcaseTips.showActionBarRouteTip(this, toolbar);
            this.showcaseTips.showActionBarColorTip(this, toolbar);
        }
    }

    private void postToolbarUpdate(final Toolbar toolbar) {
        // Runs the tip display on the UI thread, since it touches the toolbar.
        runOnUiThread(() -> refreshToolbarActions(toolbar));
    }

    /**
     * Update UX from the sale at the given pager position.
     */
    private void showSale(int i) {
        this.currentSale = this.adapter.getSaleAt(i);

        // No sale at this position closes the activity; the title update below is skipped for a
        // null sale.
        if (this.currentSale == null) {
            finish();
        }

        // Only a fragment different from the cached one receives the sale and loads its details,
        // so reselecting the same page does not reload it.
        if (this.currentFragment != getCurrentFragment()) {
            this.currentFragment = getCurrentFragment();
            this.currentFragment.setSale(this.currentSale);
            this.currentFragment.loadSaleDetails();
        }

        if (this.currentSale != null) {
            // A leading space is prepended to the title, and an address ending in "Hidden" becomes
            // "(Hidden Address)". For example, "12 Oak St" becomes " 12 Oak St", and "Address
            // Hidden" becomes "(Hidden Address)".
            String addr = " " + this.currentSale.data.address;
            if (addr.endsWith("Hidden")) {
                addr = "(Hidden Address)";
            }
            getSupportActionBar().setTitle(addr);
        }
    }


    /**
     * Adds an AdMob banner to the layout unless the user has access through
     * {@link SubscriptionManager}.
     */
    private void setupAds() {
        // With access, no AdView is created and adView stays null, which onDestroy and
        // onConfigurationChanged check for.
        if (SubscriptionManager.hasAnyAccess()) {
            return;
        }
        this.adView = new AdView(this);
        this.adView.setAdSize(AdSize.LARGE_BANNER);
        this.adView.setAdUnitId("YOUR_AD_UNIT_ID");

        LinearLayout.LayoutParams adViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        adViewLayout.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        this.adView.setLayoutParams(adViewLayout);
        // Reserves a 100 dp minimum height, converted to pixels by MapState.dpToPx.
        this.adView.setMinimumHeight((int) MapState.dpToPx(100, this));

        LinearLayout layout = findViewById(R.id.root_layout);
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // In landscape the banner is added hidden; onConfigurationChanged shows it again in
        // portrait.
        if (isLandscape) {
            this.adView.setVisibility(View.GONE);
        }
        layout.addView(this.adView);

        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdErrorValue) {
                super.onAdFailedToLoad(loadAdErrorValue);
                // A failed load hides the banner so no empty space remains.
                adView.setVisibility(View.GONE);
            }
        });

        String device = Build.FINGERPRINT;
        // A build fingerprint starting with "google/flame/" keeps the banner view but never
        // requests an ad.
        if (device.startsWith("google/flame/")) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
    }

    /**
     * Public View handlers, usable from layout onClick, that forward to the fragment of the
     * visible page.
     */
    public void NavigateTo(View view) {
        getCurrentFragment().NavigateTo(view);
    }

    public void OpenAlertsDialog(View view) {
        getCurrentFragment().OpenAlertsDialog(view);
    }

    public void showSocialTip(final FloatingActionButton socialFab) {
        // Depends on showcaseTips, which exists only after onCreate has run.
        showcaseTips.showSocialTip(SaleInfoPagerActivity.this, socialFab);
    }

    /**
     * Refreshes the options menu for the given sale: the route icon, the
     * delete item, the browser/promote/share items and the street view item.
     *
     * @param s the {@link SaleListing} to show the menu for
     */
    public void updateMenuForSale(final SaleListing s) {
        // Replaces currentSale with the caller's sale even when the menu is not yet inflated.
        currentSale = s;
        // optionsMenu stays null until onCreateOptionsMenu runs; until then only the analytics
        // call below happens.
        if (optionsMenu != null) {
            MenuItem item = optionsMenu.findItem(R.id.sale_inroute_menu_item);
            if (item != null) {
                // Icon priority is done, then in route (syncState 0 or above), then not in route.
                // For example, markedDone true with syncState 2 shows the done icon.
                if (s.data.markedDone) {
                    item.setIcon(R.drawable.route_done_action_button);
                } else if (s.data.syncState >= 0) {
                    item.setIcon(R.drawable.route_yes_action_button);
                } else {
                    item.setIcon(R.drawable.route_no_action_button);
                }
            }
            // Delete is shown for sales created by this user or for spreadsheet listings,
            // identified by the spreadsheet URL in the listing's url.
            item = optionsMenu.findItem(R.id.saleinfo_delete_sale_menu_item);

            item.setVisible(false);
            if (s.data.createdByMe) {
                item.setVisible(true);
            } else if (s.data.url.contains("https://listings.example/spreadsheetlisting.html")) {
                item.setVisible(true);
            }

            // Browser, promote and share are shown only for listings whose URL does not contain
            // the spreadsheet listing URL.
            boolean isRegularListing = !s.data.url.contains("https://listings.example/spreadsheetlisting.html");
            item = optionsMenu.findItem(R.id.saleinfo_open_in_browser_menu_item);
            item.setVisible(isRegularListing);
            item = optionsMenu.findItem(R.id.saleinfo_promote_sale_menu_item);
            item.setVisible(isRegularListing);
            item = optionsMenu.findItem(R.id.saleinfo_share_sale_menu_item);
            item.setVisible(isRegularListing);

            // Uses the same "Hidden" suffix test as the title in showSale.
            boolean isValidAddress = !s.data.address.endsWith("Hidden");
            item = optionsMenu.findItem(R.id.saleinfo_streetview_menu_item);
            item.setVisible(isValidAddress);
        }

        // Logged on every call, whether or not the menu exists.
        AnalyticsTracker.getInstance(getApplicationContext()).logSalesViewed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // adView is null when ads were skipped for a user with access.
        if (this.adView != null)
            this.adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Nothing to do when no banner was created.
        if (this.adView != null) {
            boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape) {
                this.adView.setVisibility(View.GONE);
            } else {
                this.adView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saleinfo_pager);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsHelper.bindInsetHeight(findViewById(R.id.root_layout),
                findViewById(R.id.status_bar_overlay));

        Toolbar toolbar = findViewById(R.id.saleinfo_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupAds();

        // Static flags shared by all SaleInfoFragment instances, cleared each time this activity
        // is created.
        SaleInfoFragment.routeStatusChanged = false;
        SaleInfoFragment.requireFullMapRedraw = false;

        adapter = new SaleInfoPagerAdapter(this);
        pager = findViewById(R.id.saleinfo_pager);
        pager.setAdapter(adapter);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with "markerid"; the adapter maps it to the
        // starting page.
        String markerId = extras.getString("markerid");

        int positionOfMarker = adapter.positionOfMarker(markerId);
        // Jumps to the starting page without smooth scrolling.
        pager.setCurrentItem(positionOfMarker, false);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                showSale(position);
            }
        });
        // Posted to the pager instead of called directly, so the initial showSale runs after
        // onCreate returns.
        pager.post(() -> showCurrentSale());

        usageMetrics = new UsageMetrics(this.getApplicationContext());
        // Created before the delayed toolbar update and any showSocialTip call use them.
        showcaseTips = new ShowcaseTips(this.getApplicationContext(), this.usageMetrics);

        // Fires 6000 ms after creation on the main thread and hands the toolbar to
        // postToolbarUpdate.
        new Handler().postDelayed(() -> {
            SaleInfoPagerActivity.this.postToolbarUpdate(toolbar);
        }, 6000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.saleinfo_menu, menu);
        // Kept so updateMenuForSale can change items after inflation.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            SaleInfoFragment fragment = this.getCurrentFragment();
            if (fragment != null)
                fragment.navigateBackOrExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (menu != null) {
            // Reflectively enables icons in the overflow menu built by MenuBuilder; any failure is
            // ignored and the menu shows without them.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception ignored) {
                }
            }
            // Clearing the tint lets each icon keep its own colours.
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setIconTintList(null);
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * dispatches menu item selection to fragment.onMenuItemSelected()
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including Up, is forwarded to the visible fragment, and the selection is
        // always reported as handled.
        SaleInfoFragment fragment = this.getCurrentFragment();
        if (fragment != null)
            fragment.onMenuItemSelected(item);
        return true;

    }

    @Override
    public void onPause() {
        super.onPause();
        this.resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
    }

}
