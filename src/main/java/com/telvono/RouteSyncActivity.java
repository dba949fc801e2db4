/*
 * Settings screen for the account used to sync the route and spreadsheet across devices, plus a
 * declutter switch. Sign-in, sign-out and the sign-in client come from BaseSignedinActivity. This
 * class overrides updateSignInUi to toggle between the signed-in and signed-out layouts and to
 * mirror the account name and id into the "YSTM_prefs" preferences. Clicks and the switch route
 * back to this activity through the listeners set in onCreate. Leaving with the Up button returns
 * a result intent that carries the declutter state when any switch was toggled.
 */
package com.telvono;

import app.analytics.ServerSync;
import app.subfeatures.WindowInsetsHelper;
import subscription.SubscriptionManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import com.google.android.gms.tasks.Task;

import androidx.core.view.WindowCompat;

public class RouteSyncActivity extends BaseSignedinActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set on any switch toggle and never cleared, so one toggle marks the whole visit as changed;
     * read only by finishWithResult.
     */
    private boolean settingsChanged = false;

    /**
     * update interface after disconnect
     */
    private void onAccountDisconnected(Task task) {
        // All-null arguments take the signed-out branch of updateSignInUi. The task's outcome is
        // not inspected, so the UI resets whether or not revocation succeeded.
        updateSignInUi(null, null, null, null);
        // The sync-server sign-out runs on a new background thread rather than inside the UI
        // callback.
        new Thread(() -> signOutOfSyncServer()).start();
    }

    /**
     * open dialog to let user share spreadsheet link
     */
    private void shareSpreadsheetLink() {
        String url = "https://app.example/spreadsheet.html";
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        // Sends the link as plain text through a system chooser, so the user picks the target app.
        Intent chooser = Intent.createChooser(sendIntent, "Open spreadsheet via");
        startActivity(chooser);
    }

    /**
     * Disconnect G+ account
     */
    private void disconnectAccount() {
        // The listener is registered with this activity, so the completion callback is scoped to
        // the activity's lifecycle.
        signInClient.revokeAccess()
                .addOnCompleteListener(this, task -> onAccountDisconnected(task));
    }

    private void finishWithResult() {
        Intent resultIntent = new Intent();
        // Without a toggle the result intent carries no extras; with one, "refresh_settings" holds
        // the declutter switch's current value. RESULT_OK is set in both cases.
        if (settingsChanged) {
            SwitchCompat cluster = findViewById(R.id.declutterswitch);
            resultIntent.putExtra("refresh_settings", cluster.isChecked());
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * signs user out of the sync server
     */
    static private void signOutOfSyncServer() {
        ServerSync sync = ServerSync.getInstance();
        sync.signOut();
    }

    @Override
    void updateSignInUi(String name, String email, String id, Uri image) {
        ViewGroup accountInfoRegion = findViewById(R.id.account_info);
        TextView accountName = findViewById(R.id.account_status);
        TextView accountEmail = findViewById(R.id.account_email);
        ImageView accountImage = findViewById(R.id.account_image);

        TextView signInText = findViewById(R.id.sign_in_text);
        // Email alone decides the branch; with a null email the name, id and image arguments are
        // ignored.
        if (email != null) {
            // save details
            android.content.SharedPreferences.Editor prefsEditor = getSharedPreferences("YSTM_prefs",
                    Context.MODE_PRIVATE).edit();
            prefsEditor.putString("google_plus_name", name);
            prefsEditor.putString("google_plus_id", id);
            prefsEditor.apply();
            accountName.setText(name);
            accountEmail.setText(email);

            // Picasso loads the avatar into the image itself; without a URI, only the background
            // is set to the placeholder.
            if (image != null) {
                Picasso.get().load(image).into(accountImage);
            } else {
                accountImage.setBackgroundResource(R.drawable.avatar_placeholder);
            }

            // INVISIBLE rather than GONE keeps the layout from shifting when the sign-in and
            // sign-out controls swap.
            findViewById(R.id.sign_in_button).setVisibility(View.INVISIBLE);
            findViewById(R.id.sign_out_layout).setVisibility(View.VISIBLE);
            accountInfoRegion.setVisibility(View.VISIBLE);
            signInText.setText("Devices signed in with the following account will sync your route and spreadsheet:");
        } else {
            // remove details
            android.content.SharedPreferences.Editor prefsEditor = getSharedPreferences("YSTM_prefs",
                    Context.MODE_PRIVATE).edit();
            prefsEditor.remove("google_plus_name");
            prefsEditor.remove("google_plus_id");
            prefsEditor.apply();

            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_out_layout).setVisibility(View.INVISIBLE);
            accountInfoRegion.setVisibility(View.INVISIBLE);
            signInText.setText("Sign in to sync your route and spreadsheet across devices.");
            accountName.setText("");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {

        // Marked before the view check, so a switch other than declutter still sets the flag even
        // though nothing is persisted for it.
        settingsChanged = true;
        // update shared preferences
        if (buttonView == findViewById(R.id.declutterswitch)) {
            android.content.SharedPreferences.Editor prefsEditor = getSharedPreferences("YSTM_prefs",
                    Context.MODE_PRIVATE).edit();
            prefsEditor.putBoolean("declutter", buttonView.isChecked());
            prefsEditor.apply();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Ids not listed here fall through and are ignored.
        switch (id) {
            case R.id.sign_in_button:
                signIn();
                break;
            case R.id.sign_out_button:
                signOut();
                break;
            case R.id.disconnect_button:
                disconnectAccount();
                break;
            case R.id.access_spreadsheet_button:
                shareSpreadsheetLink();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.routesync_layout);

        // The window draws edge to edge, so the root layout and the status bar overlay view are
        // handed to WindowInsetsHelper.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        WindowInsetsHelper.bindInsetHeight(findViewById(R.id.root_layout),
                findViewById(R.id.status_bar_overlay));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // pull from preferences
        SharedPreferences sharedPrefs = getSharedPreferences("YSTM_prefs",
                Context.MODE_PRIVATE);
        // A missing preference reads as false.
        boolean isChecked = sharedPrefs.getBoolean("declutter", false);
        SwitchCompat declutterView = findViewById(R.id.declutterswitch);
        declutterView.setChecked(isChecked);
        // The switch still shows the saved value, but it can only be changed when
        // SubscriptionManager reports access.
        declutterView.setEnabled(SubscriptionManager.hasAnyAccess());
        // The listener is attached after setChecked, so restoring the saved state does not fire
        // onCheckedChanged or set settingsChanged.
        declutterView.setOnCheckedChangeListener(this);

        findViewById(R.id.access_spreadsheet_button).setOnClickListener(this);
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);
        findViewById(R.id.disconnect_button).setOnClickListener(this);
        // The sign-in client is set up before the signed-in check that follows.
        initSignInClient();
        checkSignedIn();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Only Up finishes with a result; any other item is consumed by returning true with no
        // action.
        if (i == android.R.id.home) {
            finishWithResult();
        }
        return true;
    }

    /**
     * Public method taking a View, usable as a layout onClick handler; it opens the video URL
     * through ACTION_VIEW.
     */
    public void openVideo(View view) {
        Intent viewIntent =
                new Intent("android.intent.action.VIEW",
                        Uri.parse("https://www.youtube.com/watch?v=DtaJjeSvpR0&t=44s"));
        startActivity(viewIntent);
    }
}
