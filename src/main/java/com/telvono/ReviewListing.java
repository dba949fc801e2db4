/*
 * Shows a sale listing passed in through the launching intent so the user can confirm it before it
 * is posted or updated. onCreate reads the serialized note and its coordinates from the extras,
 * wraps them in a SaleListing and hands it to the embedded SaleInfoFragment. The confirm and
 * cancel buttons end the activity with RESULT_OK or RESULT_CANCELED for the caller to act on. The
 * toolbar's up arrow asks first through a dialog, then closes without setting a result.
 */
package com.telvono;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import app.ui.Note;
import app.ui.SaleListing;

import app.analytics.MicroGeoPoint;

public class ReviewListing extends AppCompatActivity {
    /**
     * Set from the "is_existing_sale" extra; when true, the confirm button reads "Update Listing"
     * instead of its layout text.
     */
    boolean isExistingSale = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        Toolbar toolbar = findViewById(R.id.review_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.cancel_btn).setOnClickListener(view -> { onCancelClicked(view);});
        findViewById(R.id.confirm_btn).setOnClickListener(view -> { onConfirmClicked(view);});

        Bundle extras = getIntent().getExtras();

        Note sale = null;
        MicroGeoPoint loc = null;
        if (extras != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.containsKey("saledata")) {
                sale = (Note) bundle.getSerializable("saledata");
                // getDouble returns 0.0 for a missing key, so a note sent without "lat" and "lng"
                // gets a point at 0,0.
                double lat = bundle.getDouble("lat");
                double lng = bundle.getDouble("lng");
                loc = new MicroGeoPoint(lat, lng);
            }

            isExistingSale = bundle.getBoolean("is_existing_sale", false);
            if (isExistingSale)
                ((Button)findViewById(R.id.confirm_btn)).setText("Update Listing");
        }

        // Without a "saledata" extra the fragment is left as the layout created it.
        if (sale != null) {
            SaleListing draft = new SaleListing(sale, loc);
            // The layout must declare this fragment, since the result is used below without a null
            // check.
            SaleInfoFragment fragment = (SaleInfoFragment)getSupportFragmentManager().findFragmentById(R.id.sale_info_fragment);
            fragment.setSale(draft);
            fragment.OpenCurrentSale();
            fragment.hideActionButtons();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // respond to menu item selection
        switch(item.getItemId()) {
            // Up is intercepted so that leaving this way goes through the unsaved-changes dialog
            // rather than straight back.
            case android.R.id.home:
                showUnsavedChangesDialog();
                return true;
        }

        // Every other item is also reported as handled, so none reach the superclass.
        return true;
    }

    private void onCancelClicked(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void onConfirmClicked(View view) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void showUnsavedChangesDialog() {
        new AlertDialog.Builder(this, R.style.Theme_AlertDialog)
                .setTitle("Edit Listing")
                .setMessage("Your changes are not yet posted.")
                .setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_alert, getApplicationContext().getTheme()))
                .setCancelable(true)
                .setPositiveButton("OK", (dialog, which) -> {
                    onAlertOkClicked(dialog, which);
                })
                .show();
    }

    /**
     * OK closes the activity with no result set; cancelling the dialog leaves the user on this
     * screen.
     */
    private void onAlertOkClicked(DialogInterface dialog, int which) {
        finish();
    }
}
