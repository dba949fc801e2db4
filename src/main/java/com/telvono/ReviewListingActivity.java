/*
 * Shows a read-only preview of a listing and lets the user confirm or cancel it. The sale and its
 * coordinates from the intent are wrapped in a SaleListing and opened in the layout's
 * SaleInfoFragment with its action buttons hidden. Confirm returns RESULT_OK, cancel returns
 * RESULT_CANCELED, and the home button warns that the changes are not yet posted before closing.
 */
package com.telvono;

import androidx.core.content.res.ResourcesCompat;

import app.analytics.MicroGeoPoint;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import androidx.core.view.WindowCompat;

import app.subfeatures.WindowInsetsHelper;
import app.ui.Note;
import app.ui.SaleListing;

public class ReviewListingActivity extends AppCompatActivity {

    /**
     * Read from "is_existing_sale"; when true, the confirm button is relabelled "Update Listing".
     */
    boolean isExistingSale = false;

    /**
     * Finishes without setting a result, so the caller receives the default RESULT_CANCELED.
     */
    private void onEditDismissed(DialogInterface dialog, int which) {
        finish();
    }

    private void onCancelClicked(View v)
    {
        setResult(RESULT_CANCELED);
        finish();
    }
    private void onConfirmClicked(View v)
    {
        setResult(RESULT_OK);
        finish();
    }

    private void showEditDialog() {
        new AlertDialog.Builder(this, R.style.Theme_AlertDialog)
                .setTitle("Edit Listing")
                .setMessage("Your changes are not yet posted.")
                .setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_alert, getApplicationContext().getTheme()))
                .setCancelable(true)
                .setPositiveButton("OK", (dialog, which) -> onEditDismissed(dialog, which))
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsHelper.bindInsetHeight(findViewById(R.id.root_layout), findViewById(R.id.status_bar_overlay));
        Toolbar toolbar = findViewById(R.id.review_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.cancel_btn).setOnClickListener(v -> onCancelClicked(v));
        findViewById(R.id.confirm_btn).setOnClickListener(v -> onConfirmClicked(v));

        Note sale = null;
        MicroGeoPoint location = null;
        // With no extras, sale stays null and the fragment is left without a sale.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if (getIntent().getExtras().containsKey("saledata")) {
                sale = (Note) getIntent().getExtras().getSerializable("saledata");
                double lat = getIntent().getExtras().getDouble("lat");
                double lng = getIntent().getExtras().getDouble("lng");
                location = new MicroGeoPoint(lat, lng);
            }
            // Read whenever extras exist, even if "saledata" is missing.
            isExistingSale = extras.getBoolean("is_existing_sale", false);
            if (isExistingSale)
                ((Button) findViewById(R.id.confirm_btn)).setText("Update Listing");
        }

        if (sale != null) {
            SaleListing saleListing = new SaleListing(sale, location);
            // The fragment comes from the layout, so it already exists after setContentView.
            SaleInfoFragment infoFragment = (SaleInfoFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.sale_info_fragment);
            // The sale is set before OpenCurrentSale, which then displays it; the action buttons
            // are hidden afterwards for this preview.
            infoFragment.setSale(saleListing);
            infoFragment.OpenCurrentSale();
            infoFragment.hideActionButtons();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Home does not close the screen directly. OK in the warning finishes, while
            // dismissing the dialog keeps the preview open.
            showEditDialog();
        }

        return true;
    }
}
