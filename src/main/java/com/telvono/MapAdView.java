/*
 * Shows a banner anchored to the bottom of a CoordinatorLayout and lets the user dismiss it,
 * storing the dismissal time in shared preferences so the banner stays hidden for six days. The
 * constructor inflates the layout and uses a styled attribute to decide whether the close button
 * is visible and clickable, while taps on the email button go to an optional external listener.
 * showAd asks shouldShowAd, which rejects landscape and compares the seconds elapsed since the
 * stored dismissal, then sizes the view and reports the shown state to analytics. dismissAd slides
 * the banner down, collapses it once the animation ends, records the time and reports the hidden
 * state.
 */
package com.telvono;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.concurrent.TimeUnit;

import app.analytics.AnalyticsTracker;

public class MapAdView extends LinearLayout {
    /**
     * Six days in seconds, 518400, compared against seconds elapsed since the last dismissal.
     */
    final long dismissIntervalSeconds = TimeUnit.DAYS.toSeconds(6);
    View bannerView;
    final int shownMode = 1;
    final int hiddenMode = 2;
    View.OnClickListener buttonTapListener = null;

    public MapAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With this view as root, inflate attaches the layout's children here and returns this
        // view, so bannerView is the same object as this.
        bannerView = LinearLayout.inflate(getContext(), R.layout.gsalrbanner, this);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.MapAdView,
                0, 0);
        try {
            // Attribute index 0 of R.styleable.MapAdView; when it is absent the close button stays
            // hidden.
            boolean showCloseBtn = a.getBoolean(R.styleable.MapAdView_showCloseButton, false);
            setupButtons(showCloseBtn);
        } finally {
            // TypedArray instances are pooled and must be recycled, even if reading the attribute
            // throws.
            a.recycle();
        }
    }

    private void handleButtonClick(View buttonView) {
        if (buttonView.getId() == R.id.close_btn) {
            dismissAd(getContext());
        } else if (buttonView.getId() == R.id.email_button && buttonTapListener != null) {
            buttonTapListener.onClick(buttonView);
        }
    }

    private void onCloseClicked(View view) { handleButtonClick(view); }
    private void onEmailClicked(View view) { handleButtonClick(view); }

    private void setupButtons(boolean showCloseBtn) {
        View closeBtn = bannerView.findViewById(R.id.close_btn);
        // INVISIBLE rather than GONE keeps the close button's space in the layout.
        int visibility = View.INVISIBLE;
        if (showCloseBtn) {
            closeBtn.setOnClickListener((view) -> { onCloseClicked(view); });
            visibility = View.VISIBLE;
        }
        closeBtn.setVisibility(visibility);
        bannerView.findViewById(R.id.email_button).setOnClickListener((view) -> { onEmailClicked(view); });
    }

    public void dismissAd(Context context) {
        final int bannerHeight = bannerView.getHeight();
        // Moves from y offset 0 down to the banner's own height, so a 130-pixel banner slides 130
        // pixels out of view.
        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, bannerHeight);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A zero height collapses the banner after the slide, because the animation moves
                // only the drawing and not the laid-out view.
                CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                params.gravity = Gravity.BOTTOM;
                bannerView.setLayoutParams(params);
                bannerView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        animation.setDuration(400);
        bannerView.startAnimation(animation);

        SharedPreferences prefs = context.getSharedPreferences("ad_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored in seconds to match the units shouldShowAd uses.
        editor.putLong("lastDismissTime", System.currentTimeMillis() / 1000);
        // commit writes synchronously, so a shouldShowAd call that follows sees the new time.
        editor.commit();
        AnalyticsTracker.getInstance(this.getContext()).setMapAdBannerState(hiddenMode);
    }

    public boolean shouldShowAd(Context context) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("ad_settings", Context.MODE_PRIVATE);
        long lastDismissed = prefs.getLong("lastDismissTime", 0);
        // A missing key reads as 0, meaning the banner was never dismissed.
        if (lastDismissed <= 0) {
            return true;
        }

        long currentTimeSeconds = System.currentTimeMillis() / 1000;
        // For example, if it was dismissed at second 1000000 and the time is now 1518400, the
        // elapsed value is 518400, which equals the interval, so the banner shows again.
        long elapsedSeconds = currentTimeSeconds - lastDismissed;
        if (elapsedSeconds >= dismissIntervalSeconds) {
            return true;
        }
        return false;
    }

    public void showAd(Context context) {
        if (shouldShowAd(context)) {
            setVisibility(View.VISIBLE);
            // The height is in raw pixels, so the banner's physical size varies with screen
            // density.
            CoordinatorLayout.LayoutParams newParams = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, // Use MATCH_PARENT for width
                    130 // Specify a fixed height in pixels
            );
            newParams.gravity = Gravity.BOTTOM;
            setLayoutParams(newParams);
            AnalyticsTracker.getInstance(this.getContext()).setMapAdBannerState(shownMode);
        }
    }

    /**
     * Passing null makes email taps do nothing.
     */
    public void setButtonTapListener(OnClickListener listener) {
        buttonTapListener = listener;
    }
}
