/*
 * A LinearLayout that shows a map banner in one of two modes, chosen by
 * MapState.getInstance().counter. In mode 2 it shows the inflated house banner, with close and
 * email buttons. In mode 1 it hides that banner and adds a Google Mobile Ads AdView into the
 * top_layout CoordinatorLayout. Callers use updateVisibility to pick the mode and show to pin the
 * view to the bottom, but show acts only when shouldShow agrees. dismiss slides the banner away
 * and writes a timestamp to the "ad_settings" preferences, which wasDismissedRecently reads back
 * to hold the banner off for six days.
 */
package com.telvono.ads;

import app.analytics.AnalyticsTracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.telvono.R;

import java.util.concurrent.TimeUnit;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.ui.MapState;
import subscription.SubscriptionManager;

public class MapAdView extends LinearLayout {

    /**
     * Stays null until setupGoogleAdsBanner runs. Each mode-1 call to updateVisibility builds and
     * adds a fresh AdView and replaces this reference.
     */
    private AdView adView;

    /**
     * Refers to this view itself: inflate with a non-null root attaches the layout to that root
     * and returns the root.
     */
    View bannerView;

    /**
     * Six days is 518,400 seconds. It is compared with seconds, not milliseconds.
     */
    final long dismissIntervalSec = TimeUnit.DAYS.toSeconds(6);

    /**
     * These compile-time constants are compared with MapState.getInstance().counter and also serve
     * as switch case labels in shouldShow.
     */
    final int modeGoogleAds = 1;
    final int modeGsalr = 2;

    public MapAdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        bannerView = inflate(getContext(), R.layout.gsalrbanner, this);
        // Must run after inflation, because setupButtons looks up close_btn and email_button
        // inside the inflated layout.
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        int[] ids = R.styleable.MapAdView;

        // Index 0 of R.styleable.MapAdView is read as the close-button flag. The finally block recycles
        // the TypedArray even if button setup throws.
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs, ids, 0, 0);
        try {
            // Defaults to false when the attribute is absent, which leaves the close button
            // hidden.
            boolean enableCloseButton = styledAttributes.getBoolean(R.styleable.MapAdView_showCloseButton, false);
            setupButtons(enableCloseButton);
        } finally {
            styledAttributes.recycle();
        }
    }

    View.OnClickListener buttonTapListener = null;

    /**
     * Taps are routed by view id. The close button dismisses the banner, the email button forwards
     * to buttonTapListener if one is set, and any other id is ignored.
     */
    private void handleClick(View view) {
        if (view.getId() == R.id.close_btn) {
            dismiss(getContext());
        }
        else if (view.getId() == R.id.email_button) {
            if (buttonTapListener != null) {
                buttonTapListener.onClick(view);
            }
        }
    }

    /**
     * A missing key reads as 0 and returns false. Example: dismissed at 1,000,000 s and now
     * 1,400,000 s gives 400,000 < 518,400, so true; at 1,600,000 s the gap is 600,000, so false.
     */
    private boolean wasDismissedRecently(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ad_settings", Context.MODE_PRIVATE);
        long dismissTimestampSec = prefs.getLong("lastDismissTime", 0);
        return dismissTimestampSec > 0 && ((System.currentTimeMillis() / 1000L) - dismissTimestampSec < dismissIntervalSec);
    }

    private void onCloseClicked(View view) {
        handleClick(view);
    }

    private void onEmailClicked(View view) {
        handleClick(view);
    }

    /**
     * A disabled close button gets no listener and is made INVISIBLE, so it still keeps its layout
     * space. The email listener is attached in every case.
     */
    private void setupButtons(boolean enableCloseButton) {
        View closeButton = bannerView.findViewById(R.id.close_btn);
        if (enableCloseButton) {
            closeButton.setOnClickListener(v -> onCloseClicked(v));
            closeButton.setVisibility(VISIBLE);
        } else {
            closeButton.setVisibility(View.INVISIBLE);
        }

        View emailButton = bannerView.findViewById(R.id.email_button);
        emailButton.setOnClickListener(v -> onEmailClicked(v));
    }

    /**
     * Requires R.id.top_layout to be a CoordinatorLayout inside this view, since the AdView is
     * added there.
     */
    private void setupGoogleAdsBanner(Context context) {
        final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

        adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AD_UNIT_ID);

        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        adView.setLayoutParams(lp);

        // A minimum height of 100 dp, converted to pixels for this context.
        adView.setMinimumHeight((int)MapState.dpToPx(100, context));

        CoordinatorLayout bannerLayout = (CoordinatorLayout)findViewById(R.id.top_layout);

        // In landscape the AdView is still added and still requested, only kept GONE.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adView.setVisibility(GONE);
        }

        bannerLayout.addView(adView);

        // hide the ad view when loading fails
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                adView.setVisibility(GONE);
            }
        });

        // With a build fingerprint starting with this prefix, the AdView stays attached but no ad
        // request is sent.
        if (Build.FINGERPRINT.startsWith("google/flame/")) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * The preference write and the analytics call happen at once, not when the animation ends.
     * commit writes synchronously, so a later wasDismissedRecently sees the new time.
     */
    public void dismiss(Context context) {

        //
        // hide the banner
        //
        int height = bannerView.getHeight();

        TranslateAnimation animate = new TranslateAnimation(
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                0,
                Animation.ABSOLUTE,
                height);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Zero height with full width takes the banner's space out of the
                // CoordinatorLayout once it has slid off.
                CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, 0);
                lp.gravity = Gravity.BOTTOM;
                bannerView.setLayoutParams(lp);
                bannerView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animate.setDuration(400);
        bannerView.startAnimation(animate);

        SharedPreferences prefs = context.getSharedPreferences("ad_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored in whole seconds to match the arithmetic in wasDismissedRecently.
        editor.putLong("lastDismissTime", System.currentTimeMillis() / 1000L);
        editor.commit();

        // dismiss reports state 2; show reports state 1.
        AnalyticsTracker.getInstance(getContext()).setMapAdBannerState(2);
    }

    /**
     * Landscape always returns false. Mode 1 shows only without subscription access, mode 2 only
     * outside the six-day dismiss window, and any other counter value returns false.
     */
    public boolean shouldShow(Context context) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        switch (MapState.getInstance().counter) {
            case modeGoogleAds:
                return !SubscriptionManager.hasAnyAccess();
            case modeGsalr:
                return !wasDismissedRecently(context);
        }
        return false;
    }

    /**
     * For any counter other than the two modes, nothing changes. Switching to mode 2 does not
     * remove an AdView added earlier.
     */
    public void updateVisibility(Context context) {
        if (MapState.getInstance().counter == modeGsalr) {
            findViewById(R.id.gsalr_layout).setVisibility(View.VISIBLE);
        }
        else if (MapState.getInstance().counter == modeGoogleAds) {
            findViewById(R.id.gsalr_layout).setVisibility(View.INVISIBLE);
            setupGoogleAdsBanner(context);
        }
    }

    /**
     * When shouldShow is false this does nothing; it never hides the view. The wrap-content bottom
     * layout undoes the zero height set by dismiss.
     */
    public void show(Context context) {
        if (shouldShow(context)) {
            setVisibility(View.VISIBLE);

            CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM;
            setLayoutParams(lp);

            AnalyticsTracker.getInstance(getContext()).setMapAdBannerState(1);
        }
    }

    /**
     * Only one listener is kept. Passing null stops email taps being forwarded.
     */
    public void setButtonTapListener(View.OnClickListener callback) {
        buttonTapListener = callback;
    }

}
