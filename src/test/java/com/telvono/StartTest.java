package com.telvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        AppHost.boot();
    }

    @After
    public void tearDown() {
        GoogleApiAvailability.setStatus(0);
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
    public void nightModeSavedBySettingsIsApplied() {
        RuntimeEnvironment.getApplication().getSharedPreferences("YSTM_prefs", 0).edit()
                .putInt("style", AppCompatDelegate.MODE_NIGHT_YES).commit();

        AppHost.launch(AppHost.launcherIntent());

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void missingPlayServicesAsksToUpdateAndCancelFinishes() {
        GoogleApiAvailability.setStatus(1);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, AppHost.launcherIntent()).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Update Map", ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idleUntil(splash::isFinishing);

        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
