/*
 * Feeds sale rows to a RecyclerView from a SortedList kept in ascending distance order, whose
 * callbacks forward each insert, remove, move and change to the adapter. reload empties the list,
 * clears the selection and loads the keyword filters from the marker database. bindRow then
 * highlights those filters, plus the typed filter text, in each row's title and snippet.
 * updateItems merges a new set of rows in one batch, and RowHolder tracks the selected row and
 * reports clicks to the registered listener.
 */
package app.ui;

import app.analytics.SearchHighlighter;
import app.sales.CategoryFilter;
import app.sales.MarkerDatabase;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.telvono.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom adapter to use with the RecyclerView widget.
 */
class SaleRowAdapter extends RecyclerView.Adapter {

    /**
     * Category filters from the marker database; null until reload runs.
     */
    private List keywordFilters;
    private LayoutInflater inflater;
    private ItemClickListener clickListener;
    private View selectedView = null;
    private int selectedPosition = -1;
    /**
     * White means the layout's own title color has not been read yet; the first bound row replaces
     * it.
     */
    private int defaultTextColor = Color.WHITE;

    // List that automatically updates RecyclerView on changes.
    final SortedList sortedRows = new SortedList(ListingItem.class,
            new SortedList.Callback<ListingItem>() {
                @Override
                public int compare(ListingItem o1, ListingItem o2) {
                    // Rows are ordered nearest first, and equal distances compare as 0.
                    if (o1.distance < o2.distance)
                        return -1;
                    else if (o1.distance == o2.distance)
                        return 0;
                    return 1;
                }
                @Override
                public boolean areContentsTheSame(ListingItem oldItem, ListingItem newItem) {
                    // Contents match only for the same object, so a new instance for a row is
                    // always reported as changed.
                    return oldItem == newItem;
                }
                @Override
                public boolean areItemsTheSame(ListingItem item1, ListingItem item2) {
                    // Two rows count as the same sale when their positions are near each other,
                    // which SortedList uses to replace rather than duplicate a row of equal
                    // distance.
                    return item1.getPosition().isNear(item2.getPosition());
                }
                @Override
                public void onMoved(int fromPos, int toPos) {
                    SaleRowAdapter.this.notifyItemMoved(fromPos, toPos);
                }

                @Override
                public void onInserted(int pos, int count) {
                    SaleRowAdapter.this.notifyItemRangeInserted(pos, count);
                }

                @Override
                public void onRemoved(int pos, int count) {
                    SaleRowAdapter.this.notifyItemRangeRemoved(pos, count);
                }

                @Override
                public void onChanged(int pos, int count) {
                    SaleRowAdapter.this.notifyItemRangeChanged(pos, count);
                }
            }
    );
    public interface ItemClickListener {
        void onItemClick(View view, int i);
    }

    public void reload() {
        sortedRows.clear();
        selectedPosition = -1;
        MarkerDatabase markerDb = MarkerDatabase.getInstance();
        // bindRow copies keywordFilters, so reload must have run before any row is bound.
        keywordFilters = markerDb.getFilters();
    }

    /**
     * Returns null for a position at or past the end instead of throwing.
     */
    public ListingItem getRow(int position) { return sortedRows.size() > position ? (ListingItem)sortedRows.get(position) : null; }

    // total number of rows
    @Override
    public int getItemCount() {
        return sortedRows.size();
    }

    public SaleRowAdapter(Context context, ArrayList markers) {
        this.inflater = LayoutInflater.from(context);
        sortedRows.addAll(markers);
    }

    public void setItems(ArrayList markers) {
        // Adds to whatever rows are already present; only reload clears them.
        sortedRows.addAll(markers);
    }

    // inflates the row layout from xml when needed
    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.list_row, parent, false);
        return new RowHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((RowHolder)holder, position);
    }

    public void bindRow(final RowHolder holder, int position) {
        ListingItem row = (ListingItem) sortedRows.get(position);
        // Row numbers follow the sorted position and start at 1, so they change whenever rows move
        // and are rebound.
        row.setNumber(position + 1);
        if (defaultTextColor == Color.WHITE)
            defaultTextColor = holder.titleView.getCurrentTextColor();

        // Highlight keywords.
        List filtersCopy = new ArrayList<>();
        filtersCopy.addAll(keywordFilters);
        // Add global keyword matcher in bright yellow.
        String user_filter = MapState.getInstance().getFilterText();
        if (user_filter != null) {
            // The typed filter text goes first in the copy, drawn in opaque yellow; using a copy
            // keeps this per-bind entry out of keywordFilters.
            CategoryFilter user_filter_highlighter = new CategoryFilter(user_filter, Color.argb(255, 255, 255, 0), true);
            filtersCopy.add(0, user_filter_highlighter);
        }
        Spannable highlightedTitle = SearchHighlighter.highlightMatches(filtersCopy, row.getTitle(), true);
        holder.titleView.setText(highlightedTitle);
        String snippet = row.getSnippetText();
        Spannable highlightedSnippet = SearchHighlighter.highlightMatches(filtersCopy, snippet, true);
        holder.snippetView.setText(highlightedSnippet);
        // Set text color.
        int color = row.getDisplayColor(defaultTextColor);
        holder.titleView.setTextColor(color);
        holder.snippetView.setTextColor(color);
        // Highlighted rows get a solid tinted color, and the others get the selector drawable so
        // press and selection states still show.
        if (row.isHighlighted()) {
            holder.rowLayout.setBackgroundColor(row.getTintedBackground());
        }
        else {
            holder.rowLayout.setBackgroundResource(R.drawable.row_selector);
        }
        // Remembers the recycled view now showing the selected row, so a later click can deselect
        // it.
        if (position == selectedPosition)
            selectedView = holder.itemView;
        holder.itemView.setSelected(position == selectedPosition);
    }

    /**
     * Walks backwards so removing a row does not shift the indices still to visit. Rows absent
     * from sales are removed, then addAll inserts new rows and replaces matching ones, with all
     * callbacks coalesced into one batch.
     */
    public void updateItems(List sales) {
        sortedRows.beginBatchedUpdates();
        for (int i = sortedRows.size() - 1; i >= 0; --i) {
            ListingItem row = (ListingItem)sortedRows.get(i);
            if (!sales.contains(row)) {
                sortedRows.remove(row);
            }
        }
        sortedRows.addAll(sales);
        sortedRows.endBatchedUpdates();
        // A full refresh rebinds every visible row, which also renumbers rows whose position
        // changed.
        notifyDataSetChanged();
    }

    // stores and recycles views as they are scrolled off screen
    public class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView snippetView;
        RelativeLayout rowLayout;
        RowHolder(View itemView) {
            super(itemView);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.list_item_layout);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            snippetView = (TextView) itemView.findViewById(R.id.item_snippet);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Any failure while deselecting the previous view is ignored, so the new click still
            // goes through.
            try {
                if (selectedView != null)
                    selectedView.setSelected(false);
            }
            catch (Exception e) {}
            selectedView = v;
            v.setSelected(true);
            // selectedPosition is updated only when a listener is set; without one the highlight
            // moves, but bindRow keeps the old position as selected.
            if (clickListener != null) {
                selectedPosition = getAdapterPosition();
                clickListener.onItemClick(v, selectedPosition);
            }
        }
    }

    // allows clicks events to be caught
    void setItemClickListener(ItemClickListener statesFragment) {
        this.clickListener = statesFragment;
    }

}
