/*
 * Edits the keyword color filters stored in MarkerDatabase as an on-screen table, one row per
 * filter holding a color spinner, a color button, the keyword text and an on/off toggle. Each
 * resume rebuilds the table from the stored filters, and each edit (toggle, color pick, keyword
 * entry, delete) as well as finish writes the whole table back through saveKeywords, which reads
 * each row's views by child position. Keywords are typed into a dialog whose input field is kept
 * in keywordInput, and colors are picked by opening the row's spinner with the clicked button as
 * its target. A static helper turns off every stored filter when SubscriptionManager.hasAnyAccess
 * returns false.
 */
package com.telvono;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import com.telvono.utilities.GlobalAppClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.MapState;

import listeners.KeywordDialogListener;

import app.sales.CategoryFilter;
import app.sales.MarkerDatabase;

import subscription.SubscriptionManager;

import app.subfeatures.MarkerBitmaps;
import app.subfeatures.WindowInsetsHelper;

public class KeywordColorFilterActivity extends AppCompatActivity implements KeywordDialogListener {

	/**
	 * Replaced by each KeywordClick, so it always holds the field of the most recently opened
	 * keyword dialog, which onKeywordEntered reads.
	 */
	EditText keywordInput;
	LinearLayout inputLayout;
	/**
	 * Set to this activity in onCreate, so confirmed keyword dialogs call back into
	 * onKeywordEntered.
	 */
	KeywordDialogListener dialogListener;
	/**
	 * Static, so it can be called without an open screen; when there is no access, it marks every
	 * stored filter disabled and saves the list back, leaving keywords and colors unchanged.
	 */
	public static void disableAllKeywordFilters() {
		if (! SubscriptionManager.hasAnyAccess()) {
			List list = MarkerDatabase.getInstance().getFilters();
			for (int i = 0; i < list.size(); i++) {
				((CategoryFilter)list.get(i)).enabled = false;
			}
			MarkerDatabase.getInstance().saveFilters(list);
		}
	}

	/**
	 * The target button is set by ColorClick just before the spinner opens and cleared after one
	 * selection. The selection fired by setSelection during row setup finds no target and does
	 * nothing.
	 */
	private class ColorSpinnerListener implements AdapterView.OnItemSelectedListener {
		ImageButton assocColorButton = null;
		public void setAssocColorButton(ImageButton button) {
			assocColorButton = button;
		}
		public void onItemSelected(AdapterView< ? > parent, View view,
				int position, long id) {
			if (assocColorButton == null) return;
			// position indexes keyword_filter_colors, the same array the row's adapter is built from,
			// so position and color name match.
			String color = getResources().getStringArray(R.array.keyword_filter_colors)[position];
			int colorInt = MapState.colorFromName(color);
			setColorButtonColor(assocColorButton, colorInt);
			saveKeywords();
			assocColorButton = null;
		}

		public void onNothingSelected(AdapterView< ? > parent) {
			//Do nothing on selecting nothing.
		}

	}

	/**
	 * The marker bitmap is drawn with white and the chosen color, and the color int is also kept
	 * as the button's tag.
	 */
	private void setColorButtonColor(ImageButton button, int colorInt) {
		Bitmap bitmap = MarkerBitmaps.getMarkerBitmap(this, Color.WHITE, colorInt);
		button.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
		// saveKeywords reads this tag back as the row's color, so a row whose button never got a
		// color here cannot be saved.
		button.setTag(colorInt);
	}

	/**
	 * Deletion only happens on the positive button; afterwards the remaining rows are saved, so
	 * the removed filter is gone from storage too.
	 */
	private void confirmDeleteKeyword(TableRow row) {
		AlertDialog.Builder b = new AlertDialog.Builder(this, R.style.Theme_AlertDialog);
		b.setTitle("Confirm Delete");
		b.setMessage("Are you sure you want to delete this Keyword Color?");
		b.setCancelable(true);
		b.setPositiveButton("Delete",
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				TableLayout table = (TableLayout)findViewById(R.id.keyword_table);
				table.removeView(row);
				saveKeywords();
				GlobalAppClass app = (GlobalAppClass)getApplication();
				app.trackEvent(KeywordColorFilterActivity.class.getSimpleName(), "event",
					"Delete keyword filter", (long) 0);
			}
		});
		b.setNegativeButton("Cancel", null);
		b.create().show();
	}

	/**
	 * Clears every row first so that rows are not duplicated when the screen resumes, then adds
	 * one row per stored filter in stored order.
	 */
	private void reloadKeywordTable() {
		TableLayout table = (TableLayout)findViewById(R.id.keyword_table);
		table.removeAllViews();
		List<CategoryFilter> filters = MarkerDatabase.getInstance().getFilters();
		for (int i = 0; i < filters.size(); i++) {
			addKeywordRow(filters.get(i));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keywordcolorfilter);
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		WindowInsetsHelper.bindInsetHeight(findViewById(R.id.root_layout), findViewById(R.id.status_bar_overlay));

		Toolbar toolbar = (Toolbar)findViewById(R.id.keywordcolor_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		dialogListener = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.keyword_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home){
			finish();
		} else if (id == R.id.keyword_new_btn) {
			AddKeywordFilter(null);
		} else if (id == R.id.keyword_info_btn) {
			Intent intent = new Intent(this, TutorialPagerActivity.class);
			intent.putExtra("openTip", "keyword");
			startActivity(intent);
		}
		return true;
	}

	/**
	 * Adds a row with an empty keyword, color 0xFFFF00FF and filter enabled, then opens the
	 * keyword dialog on its text view; if no keyword is accepted, saveKeywords skips the row and
	 * the next reload drops it.
	 */
	public void AddKeywordFilter(View v) {
		View keywordNode = addKeywordRow(new CategoryFilter("", 0xFFFF00FF, true));
		KeywordClick(keywordNode);
		GlobalAppClass app = (GlobalAppClass)getApplication();
		app.trackEvent(KeywordColorFilterActivity.class.getSimpleName(), "event",
			"Add keyword filter", (long) 0);
	}

	private boolean onKeywordRowLongClick(View v) {
		//Show "Confirm Delete" dialog
		final TableRow row = (TableRow)v;
		confirmDeleteKeyword(row);
		// Returning true consumes the long click.
		return true;
	}

	private void onKeywordToggled(View v) {
		ToggleButton onoffButton = (ToggleButton)v;
		// Child index 1 of the row is the color button, the same position saveKeywords reads its
		// tag from.
		ImageButton colorButton = (ImageButton)((TableRow)v.getParent())
			.getChildAt(1);
		// The button is hidden with INVISIBLE rather than GONE, so the row's columns keep their
		// places.
		if (onoffButton.isChecked()) {
			colorButton.setVisibility(View.VISIBLE);
		} else {
			colorButton.setVisibility(View.INVISIBLE);
		}
		saveKeywords();
	}

	private void onKeywordTextClick(View v) {
		KeywordClick(v);
	}

	private void onKeywordEntryConfirmed(View v, DialogInterface dialog, int which) {
		dialogListener.onKeywordEntered(v, dialog);
		dialog.dismiss();
	}

	@Override
	public void onKeywordEntered(View v, DialogInterface dialog) {
		// The check is length > 1, so at least two characters are needed: "ab" is accepted, while
		// "a" shows the toast, sets the placeholder and reopens the dialog.
		int minLength = 1;
		if (keywordInput.getText().length() > minLength) {
			TextView field = (TextView)v.findViewById(R.id.keyword_field);
			// The text is lowercased with the English locale, the same way saveKeywords lowercases
			// it.
			String keyword = keywordInput.getText().toString().toLowerCase(Locale.ENGLISH);
			field.setText(keyword);  
			saveKeywords();
		} else {
			Toast toast = Toast.makeText(this, "Please enter a keyword",
				Toast.LENGTH_LONG);
			toast.show();
			TextView field = (TextView)v.findViewById(R.id.keyword_field);
			// The "<empty>" placeholder is never saved, because saveKeywords skips it.
			field.setText("<empty>");
			KeywordClick(v);
		}
	}

	/**
	 * v must be the row's keyword TextView, since its text pre-fills the input; a row showing the
	 * placeholder pre-fills "<empty>".
	 */
	public void KeywordClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AlertDialog);
		builder.setPositiveButton("OK", (dialog, which) -> onKeywordEntryConfirmed(v, dialog, which));
		AlertDialog dialog = builder.create();
		dialog.setTitle("New Keyword:");
		keywordInput = new AppCompatEditText(this);
		keywordInput.setSingleLine();
		ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 20, 20, 20);
		keywordInput.setLayoutParams(layoutParams);
		keywordInput.setText(((TextView)v).getText());
		inputLayout = new LinearLayout(this);
		inputLayout.setLayoutParams(new LinearLayout.LayoutParams(200, 75));
		inputLayout.setOrientation(LinearLayout.VERTICAL);
		inputLayout.addView(keywordInput);
		dialog.setView(inputLayout);
		dialog.show();
	}

	/**
	 * Relies on the row layout putting the spinner at child 0 and on the listener set in
	 * addKeywordRow being a ColorSpinnerListener.
	 */
	public void ColorClick(View v) {
		TableRow row = (TableRow)v.getParent();
		Spinner colorSpinner = (Spinner)row.getChildAt(0);
		ColorSpinnerListener listener =
			(ColorSpinnerListener) colorSpinner.getOnItemSelectedListener();
		listener.setAssocColorButton((ImageButton)v);
		// Opening the spinner lets the user pick a color; the selection then reaches the listener
		// with this button as its target.
		colorSpinner.performClick();
		GlobalAppClass app = (GlobalAppClass)getApplication();
		app.trackEvent(KeywordColorFilterActivity.class.getSimpleName(), "event",
			"Change keyword filter", (long) 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadKeywordTable();
		GlobalAppClass app = (GlobalAppClass)getApplication();
		app.trackScreen(KeywordColorFilterActivity.class.getSimpleName());
	}

	/**
	 * Saving here covers every exit that goes through finish, including the home button.
	 */
	@Override
	public void finish() {
		saveKeywords();
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}

	/**
	 * Returns the keyword text view, so callers such as AddKeywordFilter can pass it straight to
	 * KeywordClick.
	 */
	public View addKeywordRow(CategoryFilter filter) {
		TableLayout table = (TableLayout)findViewById(R.id.keyword_table);
		LayoutInflater inflater =
			LayoutInflater.from(this);

		TableRow row = (TableRow)inflater.inflate(
			R.layout.keyword_table_row_definition, null);

		ToggleButton onoffButton = (ToggleButton)row.findViewById(
			R.id.keyword_onoff_toggle);
		ImageButton colorButton = (ImageButton)row.findViewById(
				R.id.keyword_color_button);
		Spinner colorSpinner = (Spinner)row.findViewById(
				R.id.keyword_colorspinner);
		TextView textView = (TextView)row.findViewById(
				R.id.keyword_field);

		row.setOnLongClickListener(v -> onKeywordRowLongClick(v));

		onoffButton.setChecked(filter.enabled);
		onoffButton.setOnClickListener(v -> onKeywordToggled(v));

		textView.setText(filter.keyword);
		textView.setOnClickListener(v -> onKeywordTextClick(v));
		ArrayAdapter<CharSequence> adapter =
			ArrayAdapter.createFromResource(this, R.array.keyword_filter_colors, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			colorSpinner.setAdapter(adapter);
			// The stored color int is turned into its name to find the matching entry in
			// keyword_filter_colors.
			colorSpinner.setSelection(adapter.getPosition(MapState.colorName(filter.color)));
			colorSpinner.setOnItemSelectedListener(new ColorSpinnerListener());

			if (!filter.enabled) {
				colorButton.setVisibility(View.INVISIBLE);
			}

			// The tag holds the row count at insert time, that is, the row's position when it was
			// added.
			row.setTag(table.getChildCount());
			table.addView(row);
			table.requestLayout();

			setColorButtonColor(colorButton, filter.color);
			return row.findViewById(R.id.keyword_field);
	}

	/**
	 * Rebuilds the full filter list from the table's rows in display order and replaces the stored
	 * list with it.
	 */
	public void saveKeywords() {
		List<CategoryFilter> filterstoSave = new ArrayList<CategoryFilter>();
		TableLayout table = (TableLayout)findViewById(R.id.keyword_table);
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow)table.getChildAt(i);
			// Child 1 is the color button, child 2 the keyword text and child 3 the toggle, so
			// this order depends on the row layout.
			int color = (Integer)row.getChildAt(1).getTag();
			TextView keyword = (TextView)(row.getChildAt(2));
			String text = keyword.getText().toString().toLowerCase(Locale.ENGLISH).trim();
			ToggleButton onoffToggle = (ToggleButton)row.getChildAt(3);
			boolean onoff = onoffToggle.isChecked();
			// After trimming, a keyword must have at least two characters and not be the
			// placeholder; for example, "A " becomes "a" and is dropped.
			if (text.length() > 1 && !text.equals("<empty>")) {
				filterstoSave.add(new CategoryFilter(text, color, onoff));
			}
		}
		MarkerDatabase.getInstance().saveFilters(filterstoSave);
	}
}
