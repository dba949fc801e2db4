/*
 * Shows a swipeable pager of the images whose URLs or local paths arrive in the starting intent,
 * opening at the selected one. As pages scroll, the toolbar title shows the position, and for
 * users without access a subscribe menu item appears from freeImageLimit on. Users without access
 * also get an ad view pinned to the bottom of the root layout. Both the menu item and the
 * adapter's button open SubscriptionActivity for a result. On return the current page is rebound
 * so ImageAdapter checks access again.
 */
package com.telvono.imagepager;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.viewpager2.widget.ViewPager2;

import com.telvono.R;
import com.telvono.SubscriptionActivity;

import java.util.ArrayList;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import androidx.core.view.WindowCompat;

import app.subfeatures.WindowInsetsHelper;

import subscription.SubscriptionManager;

public class ImagePagerActivity extends AppCompatActivity {

    //-------------------------------------------------------------------------------------------
    // Static
    //-------------------------------------------------------------------------------------------

    public static int initialPageLimit = 3;
    public static int freeImageLimit = 6;                  // If not subscribed, images from this index on are blurred.

    //-------------------------------------------------------------------------------------------
    // Models
    //-------------------------------------------------------------------------------------------

    ArrayList imageUrls = new ArrayList<>();

    //-------------------------------------------------------------------------------------------
    // Controller
    //-------------------------------------------------------------------------------------------

    private Menu menu;             // Kept so the subscribe item can be shown or hidden while paging.
    /**
     * Stays null when the user has access, since setupAdView then never runs.
     */
    private AdView adView = null;

    //-------------------------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------------------------

    private void setupAdView() {

        adView = new AdView(this);

        // Landscape gets the banner size; any other orientation gets the medium rectangle.
        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            adView.setAdSize(AdSize.BANNER);
        }
        else {
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        }

        adView.setAdUnitId("YOUR_AD_UNIT_ID");                                          // Ad Mob
        // Width is MATCH_CONSTRAINT, so it comes from the start and end constraints set below;
        // height is fixed at 350 pixels.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                350);
        adView.setLayoutParams(params);

        adView.setId(View.generateViewId());                                            // AdView ID must be set else layout constraints fail

        // Fetch the root layout.
        ConstraintLayout contentView = findViewById(R.id.root_layout);

        // Add the AdView to the layout.
        contentView.addView(adView);

        // Adjust layout constraints to place the AdView at the bottom.
        ConstraintSet constraints = new ConstraintSet();
        // Cloning copies the existing constraints of every child first, so applying the set
        // afterwards changes only the ad view's connections.
        constraints.clone(contentView);
        constraints.connect(adView.getId(), ConstraintSet.BOTTOM, contentView.getId(), ConstraintSet.BOTTOM);
        constraints.connect(adView.getId(), ConstraintSet.START, contentView.getId(), ConstraintSet.START);
        constraints.connect(adView.getId(), ConstraintSet.END, contentView.getId(), ConstraintSet.END);
        constraints.applyTo(contentView);



        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError err) {
                super.onAdFailedToLoad(err);
                // A failed load hides the view with GONE, so it no longer takes space at the
                // bottom.
                adView.setVisibility(View.GONE);
            }
        });
        if (!Build.FINGERPRINT.startsWith("google/flame/")) {  // Don't load ads on "flame" devices.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    public void openSubscription() {

        Intent intent = new Intent(ImagePagerActivity.this, SubscriptionActivity.class);
        // The same request code is checked in onActivityResult to know the subscription screen has
        // closed.
        startActivityForResult(intent, 6007);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Refresh the current page after returning from the subscription screen.
        if( requestCode == 6007 ) {
            ViewPager2 viewPager = findViewById(R.id.viewPager);
            if( viewPager.getAdapter() != null ) {
                // Rebinding only the visible item makes ImageAdapter.bindImage re-run its access
                // check, swapping the blurred preview for the full image if access was gained;
                // other pages are rechecked when they are next bound.
                viewPager.getAdapter().notifyItemChanged(viewPager.getCurrentItem());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_pager);
        // Content is drawn edge to edge, behind the system bars, from here on.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsHelper.bindInsetHeight(findViewById(R.id.root_layout), findViewById(R.id.status_bar_overlay));

        Toolbar appToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(appToolbar);

        if( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.viewPager);

        // Replaces the empty list from the field initializer; the adapter and the page callback
        // below both read this list.
        imageUrls = getIntent().getStringArrayListExtra("image_urls");

        // Images.

        viewPager.setAdapter(new ImageAdapter(this, imageUrls, this::openSubscription));  // Set our image adapter.

        // Find matching image and make sure it is revealed.

        String selectedImageUrl = getIntent().getStringExtra("selected_image_url");

        // indexOf returns -1 when the selected URL is not in the list, and index 0 is already the
        // default page, so only positive indexes move the pager; for example, a match at index 4
        // opens on the fifth image.
        int selectedImageIndex = imageUrls.indexOf(selectedImageUrl);
        if (selectedImageIndex > 0) {
            viewPager.setCurrentItem(selectedImageIndex);
        }

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                if( getSupportActionBar() != null ) {
                    // Position is zero-based, so with 10 images the third page shows "3 of 10".
                    getSupportActionBar().setTitle((position + 1) + " of " + imageUrls.size());
                }

                if( menu != null ) {
                    // With freeImageLimit at 6, the item shows from the seventh page (position 6)
                    // on for users without access, matching the pages ImageAdapter blurs.
                    boolean visible = (! SubscriptionManager.hasAnyAccess() && position >= freeImageLimit);
                    MenuItem menuItem = menu.findItem(R.id.subscribe_menu_item);
                    menuItem.setVisible(visible);
                }

            }
        });

        // Ads

        if( ! SubscriptionManager.hasAnyAccess() ) {
            // Access is checked only here, so gaining access on the subscription screen leaves an
            // existing ad view in place.
            setupAdView();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_pager_menu, menu);
        // Kept for onPageScrolled, which skips menu updates while this is still null.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if( itemId == android.R.id.home ) {         // Toolbar back arrow button.
            finish();
        }
        else if( itemId == R.id.subscribe_menu_item ) {
            openSubscription();
        }

        // Returns true for every item, so the selection counts as handled even for items not
        // matched above.
        return true;
    }
}
