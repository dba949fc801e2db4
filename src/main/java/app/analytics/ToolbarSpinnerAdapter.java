/*
 * Feeds a toolbar spinner with white-text rows, one per string item; the closed view and the
 * drop-down list both use the same freshly inflated row layout.
 */
package app.analytics;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvono.R;

import java.util.ArrayList;
import java.util.List;

public class ToolbarSpinnerAdapter extends BaseAdapter {
	/**
	 * Items are only appended, so calling addItems again keeps earlier entries and any duplicates.
	 */
	private List items = new ArrayList();
	LayoutInflater inflater;
	
	public ToolbarSpinnerAdapter(Context context, List list) {
		super();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addItems(list);
	}

	public void addItems(List list) {
		items.addAll(list);
	}
	
	public View createView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new row is inflated every time a position is requested.
		View row = inflater.inflate(R.layout.toolbar_spinner_row, parent, false);
		TextView title = (TextView) row.findViewById(R.id.ih_label);
		// Each item is cast to String, so a list holding anything else throws ClassCastException
		// here.
		title.setText(((String) items.get(position)).toString());
		title.setTextColor(Color.WHITE);
		return row;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent);
	}
}
