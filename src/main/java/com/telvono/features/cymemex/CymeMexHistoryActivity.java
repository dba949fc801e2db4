/*
 * Lists the user's own recorded sales and sends the chosen one to other screens over EventBus.
 * Loading runs on a background thread. It fills visits and the label list in the same order, so a
 * list position maps straight to a visit. The adapter is then set on the UI thread. The menu
 * handles going back, opening the tutorial page and opening the debug screen.
 */
package com.telvono.features.cymemex;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.sales.CrowdSale;
import app.subfeatures.WindowInsetsHelper;
import app.ui.MapState;
import app.events.VisitSelectedEvent;

import com.telvono.R;
import com.telvono.TutorialPagerActivity;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.WindowCompat;

import org.greenrobot.eventbus.EventBus;

public class CymeMexHistoryActivity extends androidx.appcompat.app.AppCompatActivity {

    private final String TAG = CymeMexHistoryActivity.class.getSimpleName();
    /**
     * Filled on the loader thread and read by clicks only after runOnUiThread has shown the list.
     */
    List<CrowdSale> visits = new ArrayList<>();

    private void onVisitClicked(AdapterView parent, View view, int position, long id) {
        openVisit(position);
    }

    /**
     * The labels are the CrowdSale toString values, or the single placeholder when there are none.
     */
    private void showVisits(List labels) {
        // Create an ArrayAdapter to bind the visit labels to the ListView
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1, // predefined item layout
                labels
        );

        // Find the ListView and set the adapter and click listener
        ListView listView = (ListView) findViewById(R.id.cymemex_history_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onVisitClicked(parent, view, position, id));
    }

    private void loadVisits() {
        List<CrowdSale> sales = MapState.getInstance().getDatabase().crowdSaleDao().getAll();
        List<String> labels = new ArrayList<>();
        for (CrowdSale sale : sales) {
            // Sales not owned by the user are left out of both lists, so the indexes stay aligned.
            if (sale.ownedByUser) {
                visits.add(sale);
                String dateStr = sale.toString();
                labels.add(dateStr);
            }
        }

        if (visits.isEmpty()) {
            // The placeholder has no matching visit, and openVisit returns early when visits is
            // empty.
            labels.add("No visits recorded");
        }
        runOnUiThread(() -> showVisits(labels));
    }

    private void loadVisitsAsync() {
        new Thread(() -> loadVisits()).start();
    }

    private void openVisit(int position) {
        if (visits.isEmpty()) {
            return;
        }
        CrowdSale visit = visits.get(position);
        VisitSelectedEvent event = new VisitSelectedEvent(visit);
        // The screen closes right after posting, leaving the selected visit to the event's
        // subscribers.
        EventBus.getDefault().post(event);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cymemex_history);

        // Turn on edge-to-edge mode
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        WindowInsetsHelper.bindInsetHeight(
                findViewById(R.id.root_layout),
                findViewById(R.id.status_bar_overlay)
        );
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadVisitsAsync();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cymemex_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.info_btn) {
            Intent i = new Intent(this, TutorialPagerActivity.class);
            // The extra "openTip" with value "cymemex" tells the tutorial screen which page to
            // open.
            i.putExtra("openTip", "cymemex");
            startActivity(i);
        } else if (id == R.id.debug_btn) {
            Intent i = new Intent(this, CymeMexDebugActivity.class);
            startActivity(i);
        }
        // Returns true for every item, including ids not handled here.
        return true;
    }
}
