/*
 * Shows a screen about contributing sales and sends its three buttons to the route sync, add-sale
 * and help-page screens through one click handler. When the starting intent carries add_sale_focus
 * as true, the page scrolls to the adding-sales section shortly after the screen starts.
 */
package com.telvono;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import app.subfeatures.WindowInsetsHelper;

public class ContributeSalesActivity extends AppCompatActivity implements View.OnClickListener {

	private void scrollToAddSales(ScrollView v) {
		// getTop is measured within the section's parent and is only set once layout has run, so
		// this method must be called after layout.
		View addingSales = findViewById(R.id.adding_sales);
		int y = addingSales.getTop();
		v.smoothScrollTo(0, y);
	}

	private void scrollToAddSalesSection() {
		ScrollView v = findViewById(R.id.scrollview);
		// Posting to the ScrollView's queue runs the scroll after pending layout work, so getTop
		// is no longer zero.
		v.post(() -> scrollToAddSales(v));
	}

	@Override
	public void onClick(View v) {
		// Every button on the screen shares this listener, so the clicked view's id selects the
		// target screen.
		if (v.getId() == R.id.spreadsheet_button) {
			Intent i = new Intent(this, RouteSyncActivity.class);
			startActivity(i);
		}
		else if (v.getId() == R.id.add_sales_button) {
			Intent i = new Intent(this, AddSaleActivity.class);
			startActivity(i);
		}
		else if (v.getId() == R.id.button_learn_more) {
			// WebPageActivity receives its title and page address as the "title" and "url" extras.
			Intent i = new Intent(this, WebPageActivity.class);
			i.putExtra("title", "Importing Sales");
			String path = "https://docs.example/blogit/?page_id=711";
			i.putExtra("url", path);
			startActivity(i);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contribute_layout);
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		WindowInsetsHelper.bindInsetHeight(findViewById(R.id.root_layout), findViewById(R.id.status_bar_overlay));

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		Button b = findViewById(R.id.button_learn_more);
		b.setOnClickListener(this);

		b = findViewById(R.id.spreadsheet_button);
		b.setOnClickListener(this);

		b = findViewById(R.id.add_sales_button);
		b.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}
		// Returns true for every item, so the menu event is consumed even when it is not the home
		// button.
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the screen becomes visible, so the scroll repeats whenever the
		// intent still carries the extra; the 200 ms delay and the post in scrollToAddSalesSection
		// both push the scroll past the first layout.
		if (getIntent().getBooleanExtra("add_sale_focus", false))
			new Handler().postDelayed(() -> scrollToAddSalesSection(), 200);
	}
}
