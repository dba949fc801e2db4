/*
 * Exercises the app's entry points through AppHost under Robolectric: a launcher start, coupon and
 * shared-route links sent to the splash screen, the policy dialog and the Play Services check.
 * Each test starts from AppHost.boot(). Each one ends with closeAll and with two process-wide
 * settings put back, the Play Services status and the night mode, so the next test does not
 * inherit a changed value. The dialog tests take the newest dialog from ShadowDialog, click one of
 * its buttons and then idle until the activity is finishing.
 */
package com.telvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import app.ui.MapState;

import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import subscription.SubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        AppHost.boot();
    }

    @After
    public void tearDown() {
        AppHost.closeAll();
        // Other tests run with status 0, and the Play Services test sets 1, so the status is
        // restored here whether or not that test passed.
        GoogleApiAvailability.setStatus(0);
        // The default night mode is static in AppCompatDelegate, so a change made in one test
        // would otherwise carry into the next.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void launcherOpensTheMapScreen() {
        Activity map = AppHost.launch(AppHost.launcherIntent());

        assertTrue(map instanceof MapV2);
        View main = map.findViewById(R.id.mainlayout);
        assertTrue(main.isShown());
        assertTrue(map.findViewById(R.id.map).isShown());
    }

    @Test
    public void couponLinkUnlocksTheSubscriptionAndTellsTheMap() {
        StandInServer.registerCoupon("SPRING24", "subscription");

        Activity map = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/coupon?code=SPRING24"))
                .setClassName("com.telvono", SplashScreenActivity.class.getName()));

        assertTrue(map instanceof MapV2);
        assertEquals("subscription", map.getIntent().getStringExtra("couponType"));
        // getIntExtra falls back to 0 when the extra is absent, so a map opened without coupon
        // details fails here.
        assertEquals(1, map.getIntent().getIntExtra("couponValue", 0));
        assertTrue(SubscriptionManager.hasAnyAccess());
    }

    @Test
    public void sharedRouteLinkOpensTheMapOnThatDay() {
        // Shifting today's day by 3 modulo 7 always gives a different day. For example, today 5
        // gives (5 + 3) % 7 = 1. A pass therefore proves that the link's day was applied and not
        // the default.
        int day = (MapState.dayOfWeekOf(System.currentTimeMillis() / 1000) + 3) % 7;
        Activity map = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/customroute?unique_id=R42&day=" + day))
                .setClassName("com.telvono", SplashScreenActivity.class.getName()));

        assertEquals("R42", map.getIntent().getStringExtra("loadRouteId"));
        assertEquals(day, MapState.getInstance().getDay());
    }

    @Test
    public void decliningThePolicyClosesTheMap() {
        Activity map = AppHost.launch(AppHost.launcherIntent());
        // The cast assumes the policy dialog is the most recently shown dialog and is an androidx
        // AlertDialog. Otherwise ClassCastException fails the test.
        AlertDialog policy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Decline & Exit", policy.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        policy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Finishing can happen through posted work, so the test idles until then before asserting.
        AppHost.idleUntil(map::isFinishing);

        assertTrue(map.isFinishing());
    }

    @Test
    public void missingPlayServicesAsksToUpdateAndCancelFinishes() {
        GoogleApiAvailability.setStatus(1);
        // The splash screen is built directly with Robolectric so the test holds that instance and
        // can check what it starts.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, AppHost.launcherIntent()).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Update Map", ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idleUntil(splash::isFinishing);

        assertTrue(splash.isFinishing());
        // Cancelling must not start another activity, such as the map.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
