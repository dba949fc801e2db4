/*
 * Renders rows of ListingItem objects for a list view, recolouring and re-highlighting each row
 * every time it is bound. The adapter keeps the list it was given, not a copy, so insertItem,
 * removeItem and clear change the caller's list. The view shows those changes only after
 * notifyDataSetChanged. getView reuses rows through a ViewHolder tag, marks search and category
 * matches through SearchHighlighter, and takes text colour and background from each item's own
 * state.
 */
package app.ui;

import app.analytics.SearchHighlighter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.sales.CategoryFilter;
import app.sales.MarkerDatabase;

import com.telvono.R;

import java.util.ArrayList;
import java.util.List;

public class ListingAdapter extends BaseAdapter {
    private ArrayList items;
    private LayoutInflater inflater;
    private boolean dragHandleEnabled = true;
    /**
     * As an int, Color.WHITE equals -1, so the -1 check in getView is true on the first inflated
     * row and replaces this value with that row's own title colour.
     */
    private int defaultTextColor = Color.WHITE;
    public int dimFromPosition = -1; // rows at or after this position get a dark background

    private class ViewHolder {
        TextView titleView;
        TextView snippetView;
        RelativeLayout layout;
    }

    public ListingAdapter(Activity activity, ArrayList listItems) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = listItems;
    }

    public void clear() {
        this.items.clear();
    }

    @Override
    public ListingItem getItem(int position) {
        return (ListingItem) items.get(position);
    }

    public void insertItem(ListingItem listingItem, int position) {
        this.items.add(position, listingItem);
    }

    public void removeItem(int position) {
        this.items.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so every id after an insert or removal point shifts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.complex_list_item, null);

            if (!dragHandleEnabled) {
                ((ImageView)convertView.findViewById(R.id.drag)).setVisibility(View.GONE);
            }

            holder.layout = (RelativeLayout) convertView.findViewById(R.id.list_item_layout);
            holder.titleView = (TextView)convertView.findViewById(R.id.item_title);
            holder.snippetView = (TextView)convertView.findViewById(R.id.item_snippet);
            convertView.setTag(holder);

            if (defaultTextColor == -1) {
                defaultTextColor = holder.titleView.getCurrentTextColor();
            }

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Category filters come from the marker database. A non-null map search text is inserted
        // at index 0 as a yellow filter, so its matches are marked in both title and snippet.
        List matches = MarkerDatabase.getInstance().getFilters();
        String query = MapState.getInstance().getFilterText();
        if (query != null) {
            matches.add(0, new CategoryFilter(query, Color.argb(255, 255, 255, 0), true));
        }
        Spannable title = SearchHighlighter.highlightMatches(matches, ((ListingItem) items.get(position)).getTitle(), false);
        holder.titleView.setText(title);
        Spannable snippet = SearchHighlighter.highlightMatches(matches, ((ListingItem) items.get(position)).getSnippet(), false);
        holder.snippetView.setText(snippet);

        // Passing the adapter's colour lets an item still on the default grey adopt it. Items
        // marked done come back faded.
        int getsTextColor = ((ListingItem) items.get(position)).getDisplayColor(defaultTextColor);
        holder.titleView.setTextColor(getsTextColor);
        holder.snippetView.setTextColor(getsTextColor);

        // Dimming wins over highlighting: with dimFromPosition 5, row 7 is grey even if it is
        // promoted. A value of -1 turns dimming off.
        if (dimFromPosition != -1 && position >= dimFromPosition) {
            holder.layout.setBackgroundColor(0xFF555555);
        } else if (((ListingItem) items.get(position)).isHighlighted()) {
            holder.layout.setBackgroundColor(((ListingItem) items.get(position)).getTintedBackground());
        } else {
            holder.layout.setBackgroundResource(R.drawable.row_selector);
        }

        return (convertView);
    }


}
