/*
 * Shows coach-mark overlays with ShowcaseView over toolbar items, the floating button and map
 * views. Most tips are gated by a per-tip flag in the YSTM_showcase preferences, by usage counts
 * from UsageMetrics, and by the static shownAny, which allows one such tip per process across all
 * instances. A show method returns true when it attempted its tip and false when a gate blocked
 * it.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telvono.R;

import java.util.Calendar;

import app.ui.MapState;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import subscription.SubscriptionManager;

public class ShowcaseTips {
    int shownCount = 0;
    /**
     * Tip flags live in their own preferences file; one editor is created here and reused for
     * every commit.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * The usage counters that decide whether a gated tip is due; this class only reads them.
     */
    private UsageMetrics metrics;
    /**
     * Static, so it is shared by every instance for the life of the process; once set, gated tips
     * stay hidden until the process restarts.
     */
    private static boolean shownAny = false;

    public ShowcaseTips(Context context, UsageMetrics metrics) {
        prefs = context.getSharedPreferences("YSTM_showcase", Context.MODE_PRIVATE);
        editor = prefs.edit();
        this.metrics = metrics;
    }

    /**
     * True until the advanced settings tip has written its flag, whether or not its overlay
     * actually appeared.
     */
    public boolean isAdvancedSettingsTipPending() {
        return !prefs.getBoolean("doShowcaseAdvancedSettings", false);
    }

    public boolean showActionBarColorTip(Activity activity, Toolbar toolbar) {
        // Requires more than three app starts, no marker color ever chosen, and the tip's flag
        // still unset.
        if(!shownAny && activity != null && metrics.getAppStarts() > 3 && !metrics.isMarkerColorSet() &&
                !prefs.getBoolean("doShowcaseActionBarColor", false)) {
            // The flag is committed synchronously before the overlay is built, so an exception in
            // the builder still counts the tip as shown.
            editor.putBoolean("doShowcaseActionBarColor", true);
            editor.commit();
            shownAny = true;
            // The target looks the menu item's view up by id each time the overlay asks for its
            // point.
            ToolbarItemTarget target = new ToolbarItemTarget(toolbar, R.id.sale_markercolor_menu_item);
            try {
                // The dismiss button is hidden, and tapping outside the overlay closes it.
                new ShowcaseView.Builder(activity)
                        .withMaterialShowcase()
                        .setTarget(target)
                        .setStyle(R.style.CustomShowcaseView)
                        .setContentTitle("Marker Color")
                        .setContentText("Tap the palette to change the marker color or to hide this sale on the map.")
                        .hideOnTouchOutside()
                        .build()
                        .hideButton();
            }
            catch(Exception e) {
            }
            return true;
        }
        return false;
    }

    public boolean showActionBarRouteTip(Activity activity, Toolbar toolbar) {
        // Only the flag and shownAny gate this tip; no usage count is checked.
        if(!shownAny && activity != null && !prefs.getBoolean("doShowcaseActionBarRoute", false)) {
            editor.putBoolean("doShowcaseActionBarRoute", true);
            editor.commit();
            shownAny = true;
            ToolbarItemTarget target = new ToolbarItemTarget(toolbar, R.id.sale_inroute_menu_item);
            try {
                new ShowcaseView.Builder(activity)
                        .withMaterialShowcase()
                        .setTarget(target)
                        .setStyle(R.style.CustomShowcaseView)
                        .setContentTitle("Add to Route")
                        .setContentText("Interested in visiting this sale? Tap the star to put this sale in your route.")
                        .hideOnTouchOutside()
                        .build()
                        .hideButton();
            }
            catch(Exception e) {
            }
            return true;
        }
        return false;
    }

    public boolean showAddButtonTip(Activity activity, FloatingActionButton fab) {
        if(!shownAny && activity != null && !prefs.getBoolean("doShowcaseAddButton", false)) {
            // There is no usage gate, so this tip can appear on the very first start, provided no
            // other gated tip has shown in this process.
            shownAny = true;
            editor.putBoolean("doShowcaseAddButton", true);
            editor.commit();
            try {
                ViewTarget fabTarget = new ViewTarget(fab);
                // Puts the overlay's dismiss button at the parent's bottom-left corner, with
                // 40-pixel left and bottom margins.
                RelativeLayout.LayoutParams buttonParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                buttonParams.setMargins(40, 0, 0, 40);
                new ShowcaseView.Builder(activity)
                        .withMaterialShowcase()
                        .setTarget(fabTarget)
                        .setStyle(R.style.CustomShowcaseView)
                        .setContentTitle("Add Sales")
                        .setContentText("Use this button to add sales to the map.")
                        .hideOnTouchOutside()
                        .build().setButtonPosition(buttonParams);
            }
            catch(Exception e) {
                e.toString();
            }
            return true;
        }
        return false;
    }

    public boolean showAddSaleHereTip(Activity activity, FloatingActionButton fab) {
        // Gated on more than three app starts and on the add-sale-here button never having been
        // tapped.
        if(!shownAny && activity != null && metrics.getAppStarts() > 3 && metrics.getAddSaleHereTaps() <= 0 &&
                !prefs.getBoolean("doShowcaseAddSaleHere", false)) {
            // This method writes its flag but leaves shownAny untouched, so another gated tip can
            // still appear later in the same process.
            editor.putBoolean("doShowcaseAddSaleHere", true);
            editor.commit();
            try {
                ViewTarget fabTarget = new ViewTarget(fab);
                RelativeLayout.LayoutParams buttonParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                buttonParams.setMargins(40, 0, 0, 40);
                new ShowcaseView.Builder(activity)
                        .withMaterialShowcase()
                        .setTarget(fabTarget)
                        .setStyle(R.style.CustomShowcaseView)
                        .setContentTitle("Add Sale Here")
                        .setContentText("Did you find a sale that's not on the map? Tap here to let other's know!")
                        .hideOnTouchOutside()
                        .build().setButtonPosition(buttonParams);
            }
            catch(Exception e) {
                e.toString();
            }
            return true;
        }
        return false;
    }

    public boolean showAdvancedSettingsTip(Activity activity, Toolbar mToolbar) {
        // Shown only if settings were never opened and the flag is unset; no app-start threshold
        // applies.
        if(!shownAny && activity != null && metrics.getSettingsOpened() <= 0 && !prefs.getBoolean("doShowcaseAdvancedSettings", false)) {
            editor.putBoolean("doShowcaseAdvancedSettings", true);
            editor.commit();
            shownAny = true;
            androidx.appcompat.widget.AppCompatImageButton p = null;
            try {
                // The last AppCompatImageButton child of the toolbar is used. If there is none, no
                // tip appears, yet the flag is consumed and true is returned.
                for(int i = 0; i < mToolbar.getChildCount(); i++) {
                    if(mToolbar.getChildAt(i) instanceof androidx.appcompat.widget.AppCompatImageButton) {
                        p = ((androidx.appcompat.widget.AppCompatImageButton) mToolbar.getChildAt(i));
                    }
                }
                if(p != null) {
                    // Neither hidden nor moved here, so the overlay keeps its dismiss button in
                    // the default position.
                    new ShowcaseView.Builder(activity)
                            .withMaterialShowcase()
                            .setTarget(new ViewTarget(p))
                            .setStyle(R.style.CustomShowcaseView)
                            .setContentTitle("Advanced Settings")
                            .setContentText("Tap the here access advanced search and map settings")
                            .hideOnTouchOutside()
                            .build();
                }
            }
            catch(Exception e) {
                e.toString();
            }
            return true;
        }
        return false;
    }

    public boolean showMarkerTip(Activity activity, View target) {
        // Needs more than three app starts and no recorded info window tap.
        if(!shownAny && activity != null && metrics.getAppStarts() > 3 && metrics.getInfoWindowTaps() <= 0 &&  !prefs.getBoolean("doShowcaseMarker", false)) {
            shownAny = true;
            editor.putBoolean("doShowcaseMarker", true);
            editor.commit();
            try {
                // The overlay points at whatever view the caller passes in.
                new ShowcaseView.Builder(activity)
                        .withMaterialShowcase()
                        .setTarget(new ViewTarget(target))
                        .setStyle(R.style.CustomShowcaseView)
                        .setContentTitle("See the Details")
                        .setContentText("Tap the title to view sale details, photos, and more!")
                        .hideOnTouchOutside()
                        .build();
            }
            catch(Exception e) {
                e.toString();
            }
            return true;
        }
        return false;
    }

    public boolean showAdvancedFeaturesTip(Activity activity, Toolbar mToolbar) {
        // No flag or usage gate applies: this tip always runs and returns true, and setting
        // shownAny first blocks every gated tip for the rest of the process.
        shownAny = true;
        androidx.appcompat.widget.AppCompatImageButton p = null;
        try {
            // As in the advanced settings tip, the last image button child of the toolbar becomes
            // the target; without one, nothing is shown.
            for(int i = 0; i < mToolbar.getChildCount(); i++) {
                if(mToolbar.getChildAt(i) instanceof androidx.appcompat.widget.AppCompatImageButton) {
                    p = ((androidx.appcompat.widget.AppCompatImageButton) mToolbar.getChildAt(i));
                }
            }
            if(p != null) {
                new ShowcaseView.Builder(activity)
                        .withMaterialShowcase()
                        .setTarget(new ViewTarget(p))
                        .setStyle(R.style.CustomShowcaseView)
                        .setContentTitle("Advanced Features")
                        .setContentText("You have unlocked advanced features! Tap here to access advanced search and map settings.")
                        .hideOnTouchOutside()
                        .build();
            }
        }
        catch(Exception e) {
            e.toString();
        }
        return true;
    }

    public boolean showSocialTip(Activity activity, FloatingActionButton fab) {
        // Calendar counts Sunday as 1, so subtracting one puts today on the 0 to 6 scale of the
        // map's selected day. The tip then also needs more than three starts and no sale rated
        // yet.
        boolean showingToday = MapState.getInstance().getDay() == (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        if(!shownAny && activity != null && showingToday && metrics.getAppStarts() > 3 && metrics.getRateSale() <= 0 && !prefs.getBoolean("doShowcaseSocial", false)) {
            shownAny = true;
            editor.putBoolean("doShowcaseSocial", true);
            editor.commit();
            try {
                ViewTarget fabTarget = new ViewTarget(fab);
                RelativeLayout.LayoutParams buttonParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                buttonParams.setMargins(40, 0, 0, 40);
                new ShowcaseView.Builder(activity)
                        .withMaterialShowcase()
                        .setTarget(fabTarget)
                        .setStyle(R.style.CustomShowcaseView)
                        .setContentTitle("Social Features")
                        .setContentText("Rate the sales you visited and let other's know if the sale location is right or wrong.")
                        .hideOnTouchOutside()
                        .build().setButtonPosition(buttonParams);
            }
            catch(Exception e) {
                e.toString();
            }
            return true;
        }
        return false;
    }

    public boolean showAddAddressesTip(Activity activity, FloatingActionButton fab) {
        // On that same scale, day 6 is Saturday; the unlock offer is added only then, and only for
        // users without any subscription access.
        boolean saturdayRefresh = MapState.getInstance().getDay() == 6 && !SubscriptionManager.hasAnyAccess();
        String str = "Help make the most complete map possible!";
        if(saturdayRefresh) {
            // addSalesToUnlock is read from the shared MapState instance at the moment the text is
            // built.
            str +=  "\n\nBe the first to contribute " +
                    MapState.getInstance().addSalesToUnlock +
                    " or more sales in your area and unlock advanced features for a week!";
        }
        else {
            str += "\n\nContribute sales to the map for your area.";
        }

        // Nothing here checks or writes a flag or shownAny, so this tip appears on every call and
        // always returns true.
        try {
            ViewTarget fabTarget = new ViewTarget(fab);
            RelativeLayout.LayoutParams buttonParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            buttonParams.setMargins(40, 0, 0, 40);
            new ShowcaseView.Builder(activity)
                    .withMaterialShowcase()
                    .setTarget(fabTarget)
                    .setStyle(R.style.CustomShowcaseView)
                    .setContentTitle("Add Sale Addresses")
                    .setContentText(str)
                    .hideOnTouchOutside()
                    .build().setButtonPosition(buttonParams);
        }
        catch(Exception e) {
            e.toString();
        }
        return true;
    }
}
