/*
 * Reads all saved postings from the database's posting DAO on a worker thread, then shows them in
 * a list on the UI thread. Tapping a posting returns its rowId as the "uid" extra with RESULT_OK
 * and closes the screen.
 */
package com.telvono;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import app.subfeatures.WindowInsetsHelper;

import java.util.List;

import app.ui.MapState;

import app.sales.SaleReport;

public class MyPostingsActivity extends AppCompatActivity
{
	private final String logTag = MyPostingsActivity.class.getSimpleName();
	ListView postingsList;
	/**
	 * Stays null until loadPostings fills it on the worker thread; the UI thread only reads it
	 * after the runOnUiThread handoff.
	 */
	List postings = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_postings);
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		WindowInsetsHelper.bindInsetHeight(findViewById(R.id.root_layout), findViewById(R.id.status_bar_overlay));

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		fetchPostingsInBackground();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home){
			finish();
		}
		return true;
	}

	private void onPostingClicked(AdapterView parent, View view, int position, long id) {
		// position indexes postings directly, because the adapter is built from that same list.
		returnPostingUid(position);
	}

	private void setupPostingsList() {
		postingsList = findViewById(R.id.my_postings_list);
		SaleListAdapter adapter = new SaleListAdapter(this, postings);
		postingsList.setAdapter(adapter);
		postingsList.setOnItemClickListener((parent, view, position, id) -> onPostingClicked(parent, view, position, id));
	}

	private void loadPostings() {
		// The DAO query runs on the worker thread started in fetchPostingsInBackground, keeping
		// database access off the main thread.
		postings = MapState.getInstance().getDatabase().getPostingDao().getAll();
		// Building the list touches views, so it is handed back to the UI thread after the query
		// returns.
		runOnUiThread(this::setupPostingsList);
	}

	private void fetchPostingsInBackground() {
		new Thread(() -> loadPostings()).start();
	}

	private void returnPostingUid(int position) {
		// Each element of postings is cast to SaleReport, and its rowId is what the caller
		// receives.
		SaleReport posting = (SaleReport)postings.get(position);
		int uid = posting.rowId;
		Intent intent = new Intent();
		intent.putExtra("uid", uid);
		setResult(RESULT_OK, intent);
		finish();
	}
}
