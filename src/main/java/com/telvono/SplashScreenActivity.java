/*
 * Entry screen that installs the androidx splash screen with a 250 ms fade-out and reads a deep
 * link for either a coupon code or a custom route id and day. On each resume, a pending coupon is
 * redeemed by CouponTask, which fetches it in the background, records a subscription or promotion
 * flag, and then checks Play Services. Without a coupon, Play Services is checked directly. When
 * Play Services is available, or its check throws, the saved night mode is applied and MapV2 is
 * launched 300 ms later with the coupon and route values as extras. Otherwise a non-cancelable
 * dialog offers an update or finishes the activity.
 */
package com.telvono;

import app.ui.CouponClient;
import subscription.SubscriptionManager;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.telvono.utilities.GlobalAppClass;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {
    private final String TAG = SplashScreenActivity.class.getSimpleName();
    /**
     * launchMap starts MapV2 only when this is true; otherwise it just finishes.
     */
    boolean playServicesReady = false;

    /**
     * These defaults are passed as extras to MapV2 even with no deep link: empty coupon type,
     * value 0, null route id and day -1.
     */
    private String couponCode = null;
    private int couponValue = 0;
    private String couponType = "";
    private String routeId = null;
    private int routeDay = -1;

    private class CouponTask extends AsyncTask<String, String, String> {
        Context context;

        public CouponTask(Context context) {
            this.context = context;
        }

        private void onCouponProcessed() {
            checkPlayServices();
        }

        @Override
        protected String doInBackground(String... params) {
            CouponClient client = CouponClient.getInstance();
            // params[0] is the coupon code passed to execute in onResume.
            return client.fetchCoupon(params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty response skips parsing, and a parse failure is swallowed; both still reach
            // the delayed Play Services check.
            if (result.length() > 0) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    couponValue = jsonObj.getInt("validity");
                    couponType = jsonObj.getString("product");
                    // Only validity 1 acts, and product picks the action. For example,
                    // {"validity":1,"product":"promotion"} stores promote_coupon as true. The
                    // parsed values also stay in the fields that are forwarded to MapV2.
                    if (couponValue == 1) {
                        if (couponType.equals("subscription")) {
                            SubscriptionManager.recordLocalSubscription(this.context);
                        } else if (couponType.equals("promotion")) {
                            SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("promote_coupon", true);
                            // commit writes synchronously, so the flag is stored before MapV2 is
                            // launched.
                            editor.commit();
                        }
                    }
                } catch (final JSONException e) {
                }
            }
            // Waits 200 ms on the main thread before continuing to the Play Services check.
            new Handler().postDelayed(() -> onCouponProcessed(), 200);
        }
    }

    private void checkPlayServices() {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(this);
            // 0: available; 1, 2, 3: missing, update required, disabled
            if (result == ConnectionResult.SUCCESS) {
                playServicesReady = true;
                this.applyThemeAndContinue();
            } else {
                try {
                    // A failing analytics call is swallowed so the dialog still appears.
                    GlobalAppClass global = (GlobalAppClass) getApplication();
                    global.trackEvent("SplashScreen", "event", "Update Map dialog", 0L);
                } catch (Exception e) {
                    String str = e.toString();
                }
                // Not cancelable, so the user must choose between updating and cancelling.
                new AlertDialog.Builder(this, R.style.Theme_AlertDialog)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Google Play Services")
                        .setMessage("This app requires Google Play Services to be installed/updated.")
                        .setCancelable(false)
                        .setPositiveButton("Update Map", (dialog, which) -> onUpdateClicked(dialog, which))
                        .setNegativeButton("Cancel", (dialog, which) -> onCancelClicked(dialog, which))
                        .show();
            }
        } catch (Exception err) {
            // If the availability check itself throws, the launch proceeds as if Play Services
            // were present.
            playServicesReady = true;
            this.applyThemeAndContinue();
        }
    }

    private void scheduleLaunch() {
        // Waits 300 ms on the main thread before launching the map.
        new Handler().postDelayed(() -> launchMap(), 300);
    }

    private void applyThemeAndContinue() {
        SharedPreferences prefs = getSharedPreferences("YSTM_prefs", MODE_PRIVATE);
        // Defaults to -1, which is AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM.
        int id = prefs.getInt("style", -1);
        AppCompatDelegate.setDefaultNightMode(id);
        this.scheduleLaunch();
    }

    private void onUpdateClicked(DialogInterface dialog, int which) {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            final int result = googleAPI.isGooglePlayServicesAvailable(this);
            // Shows Play Services' own resolution dialog for this status with request code 1; if
            // obtaining or showing it throws, the outer catch continues into the app.
            Dialog d = googleAPI.getErrorDialog(this, result, 1);
            d.show();
            try {
                GlobalAppClass global = (GlobalAppClass) getApplication();
                global.trackEvent("SplashScreen", "button", "Update Map click", 0L);
            } catch (Exception e) {
                String str = e.toString();
            }
        } catch (Exception err) {
            this.applyThemeAndContinue();
        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * launch main activity
     */
    private void launchMap() {
        if (playServicesReady) {
            Intent launchIntent = new Intent();
            // Targets MapV2 explicitly by package and class name.
            launchIntent.setClassName("com.telvono", com.telvono.MapV2.class.getCanonicalName());
            launchIntent.putExtra("couponType", this.couponType);
            launchIntent.putExtra("couponValue", this.couponValue);
            launchIntent.putExtra("loadRouteId", this.routeId);
            launchIntent.putExtra("loadRouteDay", this.routeDay);
            startActivity(launchIntent);
            // Finishing removes the splash from the back stack, so Back from the map does not
            // return here.
            finish();
        } else {
            finish();
        }
    }

    private void fadeOutSplash(final SplashScreenViewProvider splash) {
        // Fades alpha from 1 to 0 over 250 ms; FadeOutListener removes the splash view when the
        // animation ends.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(splash.getView(), View.ALPHA, 1f, 0f);
        fadeOut.setDuration(250);
        fadeOut.start();
        fadeOut.addListener(new FadeOutListener(this, splash));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, as the splash screen library requires.
        SplashScreen.installSplashScreen(this).setOnExitAnimationListener(splash -> fadeOutSplash(splash));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // obtain coupon and route id from uri
        try {
            Uri intentData = getIntent().getData();
            if (intentData != null) {
                // The first path segment picks the action. For example, a link ending in
                // /coupon?code=X sets couponCode to X, and one ending in
                // /customroute?unique_id=A&day=3 sets routeId A and routeDay 3.
                List<String> params = intentData.getPathSegments();
                String firstParam = params.get(0);
                if (firstParam.equals("coupon")) {
                    this.couponCode = intentData.getQueryParameter("code");
                } else if (firstParam.equals("customroute")) {
                    this.routeId = intentData.getQueryParameter("unique_id");
                    String day = intentData.getQueryParameter("day");
                    // A missing or non-numeric day throws and is caught below, leaving routeId set
                    // and routeDay at -1.
                    this.routeDay = Integer.parseInt(day);
                }
            }
        } catch (Exception e) {
            String str = e.toString();    // eat malformed uri
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a coupon code from the link is redeemed again each time the
        // activity resumes.
        if (couponCode != null) {
            new CouponTask(getApplicationContext()).execute(couponCode);
        } else {
            this.checkPlayServices();
        }
        GlobalAppClass global = (GlobalAppClass) getApplication();
        global.trackScreen("SplashScreen");
    }

}
