/*
 * Shows every sale held by MapState as a searchable list whose rows are built on a background
 * thread and then handed to the adapter on the UI thread. onDataChanged compares the hash of
 * MapState's sales with the last one seen. On a change it clears the last selection, resets the
 * adapter and starts a thread that builds numbered rows from MapState's sorted sales, each
 * resolved through MarkerDatabase for the current day. Searching filters the cached rows without
 * rebuilding them. Tapping a row either posts a SaleSelectedEvent on the EventBus or tells the
 * MapV2 activity about a reselect, and updateListing rebinds a single row in place.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.MicroGeoPoint;
import app.events.SaleSelectedEvent;
import app.sales.MarkerDatabase;

import com.telvono.MapV2;
import com.telvono.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers itself with the adapter so row taps arrive in onItemClick.
 */
public class AllListingsFragment extends Fragment implements SaleRowAdapter.ItemClickListener
{
    private RecyclerView recyclerView;

    private SaleRowAdapter adapter;
    private ProgressBar progressBar;

    private SearchView searchView;

    /**
     * Keyword filters from MarkerDatabase, reread on every checkDataChanged and passed into each
     * ListingItem built or rebound here.
     */
    private List keywordFilters;

    /**
     * Result of the last full build. filterListings reads only from it, and applySearch does
     * nothing until it is set.
     */
    private ArrayList<ListingItem> listingRows;
    /**
     * Point of the row tapped last, compared against by onItemClick.
     */
    private MicroGeoPoint lastSelectedListing;
    private View rootView = null;
    /**
     * Static, so the 500 ms window is shared by every instance of this fragment rather than kept
     * per instance.
     */
    private static long lastRefreshTime = 0;
    /**
     * Hash of MapState's sales at the last accepted change. The value -1 makes the next check go
     * ahead unless the real hash also equals -1.
     */
    private int lastDataHash = -1;

    /**
     * Runs on the thread started by checkDataChanged, so the sleep never blocks the UI.
     * Synchronized so only one build runs at a time. A call less than 500 ms after the last
     * accepted one is dropped: accepted at t=1000, a call at t=1300 returns, a call at t=1600
     * proceeds.
     */
    private synchronized void refreshListingsDebounced()
    {
        long now = System.currentTimeMillis();
        if(now - lastRefreshTime < 500)
        {
            return;
        }

        try
        {
            // Waits 200 ms before building; an interrupt only ends the wait early.
            Thread.sleep(200);
        }
        catch(InterruptedException ignored)
        {
        }

        // Stores the time read before the sleep, so the next 500 ms window is measured from the
        // start of this call.
        lastRefreshTime = now;

        ArrayList<ListingItem> filteredlist = buildListings();
        // Once the fragment is detached getActivity is null; the rows stay cached in listingRows
        // but are not shown.
        if(getActivity() != null)
        {
            getActivity().runOnUiThread(() -> showListings(filteredlist));
        }
    }

    /**
     * Numbers rows from 1 in MapState's sorted order. Each row is built from what MarkerDatabase
     * returns for the sale and the current day, not from the sale itself, and takes its position
     * from that returned listing.
     */
    private ArrayList buildListings()
    {
        ArrayList<ListingItem> rows = new ArrayList<ListingItem>();

        Iterator it = MapState.getInstance().getSortedSales().iterator();
        int k = 1;
        while(it.hasNext())
        {
            Map.Entry me = (Map.Entry) it.next();
            SaleListing sale = (SaleListing) me.getValue();

            SaleListing stored = MarkerDatabase.getInstance().getMarkerOrDefault(sale, MapState.getInstance().getDay());

            ListingItem row = new ListingItem(k, stored, keywordFilters);
            row.setPosition(stored.location);
            rows.add(row);

            k++;
        }

        // Cached so searches can filter without reading MapState again.
        listingRows = rows;
        return rows;
    }

    /**
     * Keeps the cached rows whose matchesQuery accepts the text, in their original order and with
     * their original numbers. Returns an empty list when nothing has been built yet.
     */
    private ArrayList filterListings(String filter_text)
    {
        ArrayList<ListingItem> rows = new ArrayList<ListingItem>();

        if(null != listingRows)
        {
            for(int i = 0; i < listingRows.size(); i++)
            {
                ListingItem row = listingRows.get(i);
                if(row.matchesQuery(filter_text))
                {
                    rows.add(row);
                }
            }
        }

        return rows;
    }

    /**
     * Called on the UI thread. Any exception from the adapter is swallowed, and the progress bar
     * then stays as it was.
     */
    private void showListings(ArrayList list)
    {
        try
        {
            adapter.reload();
            adapter.setItems(list);
            progressBar.setVisibility(View.INVISIBLE);
        }
        catch(Exception err)
        {
        }
    }

    private void refreshListings()
    {
        refreshListingsDebounced();
    }

    /**
     * Reached through onDataChanged and redrawRows. The filters are reread even when the data is
     * unchanged, so a later updateListing binds with the current filters.
     */
    private void checkDataChanged()
    {
        try
        {
            keywordFilters = MarkerDatabase.getInstance().getFilters();

            int h = MapState.getInstance().sales.hashCode();
            if(lastDataHash == h) return;
            lastDataHash = h;

            //CLEAR LAST SELECTION
            lastSelectedListing = null;

            // Before setupRecycler has run there is no adapter, so the method returns without
            // starting a build thread.
            if(adapter == null) return;

            adapter.reload();
            // The build runs off the UI thread because refreshListingsDebounced sleeps and reads
            // every sale.
            new Thread(() -> refreshListings()).start();
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Needs rootView from onCreateView. The adapter starts empty and is filled later by
     * showListings.
     */
    private void setupRecycler()
    {
        if(getActivity() == null) return;

        recyclerView = rootView.findViewById(R.id.listings_list);
        adapter = new SaleRowAdapter(getContext(), new ArrayList<>());
        adapter.setItemClickListener(this);

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);

        recyclerView.setAdapter(adapter);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), manager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.listings, container, false);
        progressBar = rootView.findViewById(R.id.listings_loading);

        setupRecycler();

        setupSearch(rootView);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Both callbacks filter through applySearch, which reads the query from the view rather than
     * from the callback argument. Clearing the text also clears MapState's filter and drops focus
     * 200 ms later.
     */
    private void setupSearch(View view)
    {
        searchView = view.findViewById(R.id.listing_searchview);
        searchView.setQueryHint("Search listings");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String text)
            {
                if(text.isEmpty())
                {
                    MapState.getInstance().setFilterText(null);

                    searchView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            searchView.clearFocus();
                        }
                    }, 200);

                }

                applySearch(null);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String text)
            {
                applySearch(null);

                searchView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        searchView.clearFocus();
                    }
                }, 200);

                return true;
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // After the fragment resumes, the first tap is never treated as a reselect.
        lastSelectedListing = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Filters the cached rows by the text in the search box without rebuilding them from MapState.
     */
    public void applySearch(View v)
    {
        if(listingRows == null)
            return;

        if(searchView == null)
        {
            // Falls back to rootView when setupSearch has not stored the view yet.
            searchView = (SearchView) rootView.findViewById(R.id.listing_searchview);
        }

        String query = searchView.getQuery().toString();
        MapState.getInstance().setFilterText(query);
        // Rows match MapState's stored form of the query (trimmed, lowercased; null when cleared).
        String filter = MapState.getInstance().getFilterText();
        ArrayList list = filterListings(filter != null ? filter : "");

        // Replaces only the shown items; listingRows keeps the full set, so widening the query
        // brings rows back.
        adapter.updateItems(list);
    }

    /**
     * Empties the adapter and shows the spinner. showListings or hideLoading hides it again.
     */
    public void showLoading()
    {
        if(adapter == null) return;

        adapter.reload();
        adapter.notifyDataSetChanged();

        if(progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading()
    {
        if(progressBar != null)
        {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void onDataChanged()
    {
        checkDataChanged();
    }

    /** Rebuilds the rows although the sales are the same (the keyword filters changed), even right after a refresh. */
    public void redrawRows()
    {
        lastDataHash = -1;
        lastRefreshTime = 0;
        checkDataChanged();
    }

    /**
     * Tapping the row near the last selected point counts as a reselect; any other row publishes a
     * selection event. The last point is cleared on data change and in onPause.
     */
    @Override
    public void onItemClick(View view, int position)
    {
        ListingItem row = adapter.getRow(position);
        if(row != null)
        {
            MicroGeoPoint point = row.getPosition();

            // A tap counts as a reselect only when the tapped row's point is near the point of the
            // previous tap; the first tap after a reset always posts an event.
            if(lastSelectedListing != null && point.isNear(lastSelectedListing))
            {
                ((MapV2) getActivity()).onListingReselected();
            }
            else
            {
                EventBus.getDefault().post(new SaleSelectedEvent(point));
            }

            lastSelectedListing = point;
        }
    }

    /**
     * Looks for the first row whose label equals the sale's url, then rebinds its data, filters
     * and position and redraws only that row. Returns false when there is no adapter, no row
     * matches or an exception occurs.
     */
    public boolean updateListing(SaleListing sale)
    {
        if(adapter == null) return false;

        try
        {
            for(int i = 0; i < adapter.getItemCount(); i++)
            {
                ListingItem item = adapter.getRow(i);
                if(item.getLabel().equals(sale.data.url))
                {
                    item.bind(sale, keywordFilters);
                    item.setPosition(sale.location);
                    adapter.notifyItemChanged(i);
                    return true;
                }
            }
        }
        catch(Exception ex)
        {
        }

        return false;
    }
}
