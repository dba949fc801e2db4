/*
 * Shows the current day's route as a drag-sortable list and keeps MapState, the MapV2 activity and
 * the list in step. loadRoute builds one row per sale of the day, or a fixed set of tip rows when
 * there are none, and sets where dimming starts. Dragging a row applies the same move to
 * MapState's sales, then asks the activity to redraw route lines and commit, and then rebuilds the
 * list. optimizeRoute requests directions in an AsyncTask and reorders the sales by the returned
 * waypoint_order, with done sales kept first. Many steps cast the host activity to MapV2, so the
 * fragment must live in that activity.
 */
package app.ui;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.analytics.AnalyticsTracker;
import app.events.SaleSelectedEvent;
import app.sales.MarkerDatabase;

import com.mobeta.android.dslv.DragSortListView;
import com.telvono.MapV2;
import com.telvono.R;
import com.telvono.TutorialPagerActivity;
import com.telvono.utilities.GlobalAppClass;

import okhttp3.Request;
import okhttp3.Response;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import org.greenrobot.eventbus.EventBus;

import subscription.SubscriptionManager;

public class MyRouteFragment extends Fragment
{
    private View rootView = null;
    private ListingAdapter adapter;
    private List keywordFilters;

    /**
     * Applies the move to the adapter first and then the same indices to MapState's list, so row
     * index and sale index must match. This holds because buildRows follows getSalesForCurrentDay
     * in order. For example, moving from 0 to 2 with A,B,C: removing A gives B,C, and adding at 2
     * gives B,C,A.
     */
    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener()
            {
                @Override
                public void drop(int from, int to)
                {
                    ListingItem item = adapter.getItem(from);

                    adapter.removeItem(from);
                    adapter.insertItem(item, to);

                    try
                    {
                        List<SaleListing> x = MapState.getInstance().getSalesForCurrentDay();
                        SaleListing s = x.get(from);
                        x.remove(from);
                        x.add(to, s);

                        MapState.getInstance().reorderSales(x);

                        DragSortListView listView = (DragSortListView) rootView.findViewById(R.id.myroute_list);
                        // Keeps the scroll position across refreshRoute, which creates a new
                        // adapter.
                        int first_item = listView.getFirstVisiblePosition();
                        ((MapV2) getActivity()).updateRouteLines(false);
                        refreshRoute();
                        listView.setSelection(first_item);

                        ((MapV2) getActivity()).commitRouteChanges();

                        GlobalAppClass app = ((GlobalAppClass) getActivity().getApplication());
                        app.trackEvent("MyRoute", "event", "list reorder", x.size());
                    }
                    catch(Exception ex)
                    {
                        // With only tip rows shown, x.get throws, so only the adapter move takes
                        // effect.
                        ex.toString();
                    }
                }
            };

    /**
     * Removes the row from the adapter only; MapState keeps the sale.
     */
    private DragSortListView.RemoveListener removeListener =
            new DragSortListView.RemoveListener()
            {
                @Override
                public void remove(int which)
                {
                    adapter.removeItem(which);
                }
            };

    /**
     * Row numbers start at 1 and follow the day's sale order, which the drop listener depends on.
     */
    private ArrayList buildRows()
    {
        List<SaleListing> allsales = MapState.getInstance().getSalesForCurrentDay();
        ArrayList salesinfo = MarkerDatabase.getInstance().getFilters();
        ArrayList<ListingItem> rows = new ArrayList<ListingItem>();
        for(int i = 0; i < allsales.size(); i++)
        {
            int k = i + 1;
            SaleListing s = allsales.get(i);
            rows.add(new ListingItem(k, s, salesinfo));
        }
        return rows;
    }

    private void refreshRoute()
    {
        reloadRoute();
        ((MapV2) getActivity()).refreshMarkers(false);
        adapter.dimFromPosition = countSubsInRoute();
    }

    /**
     * Creates a fresh adapter on every call. Until both the view and the activity exist, it
     * reschedules itself every 200 ms on the calling thread's looper.
     */
    private void loadRoute()
    {
        if(rootView == null || getActivity() == null)
        {
            // view or activity not ready yet: retry shortly
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    loadRoute();
                }
            }, 200);
            return;
        }

        keywordFilters = MarkerDatabase.getInstance().getFilters();
        DragSortListView listview = (DragSortListView) rootView.findViewById(R.id.myroute_list);
        adapter = new ListingAdapter(getActivity(), new ArrayList<ListingItem>());
        listview.setAdapter(adapter);

        // Set before the rows are inserted so the first draw already uses it.
        adapter.dimFromPosition = countSubsInRoute();

        bindListeners();

        adapter.clear();
        ArrayList<ListingItem> list = buildRows();

        //NO SALES?
        if(list.size() == 0)
        {
            list = buildTipItems();
            rootView.findViewById(R.id.myroute_tutorial1).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.myroute_tutorial2).setVisibility(View.VISIBLE);
        }
        else
        {
            rootView.findViewById(R.id.myroute_tutorial1).setVisibility(View.GONE);
            rootView.findViewById(R.id.myroute_tutorial2).setVisibility(View.GONE);
        }

        // Each row is inserted at its own index, which appends rows in list order.
        for(int i = 0; i < list.size(); i++)
        {
            adapter.insertItem(list.get(i), i);
        }
        adapter.notifyDataSetChanged();

        // updateHeader calls back into loadRoute only when adapter is null, and adapter is set by
        // now, so this does not loop.
        updateHeader();
    }

    private void bindListeners()
    {
        DragSortListView listview = (DragSortListView) rootView.findViewById(R.id.myroute_list);
        listview.setDropListener(dropListener);
        listview.setRemoveListener(removeListener);

        //ON LIST ITEM CLICKED
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // Tip rows open the tutorial. A real sale posts a SaleSelectedEvent carrying the row
            // position, which equals the sale's index in the day.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                GlobalAppClass app = ((GlobalAppClass) getActivity().getApplication());
                app.trackEvent("MyRoute", "button", "open sale", 0);

                if(adapter.getCount() >= position && adapter.getItem(position) instanceof PlaceholderListing)
                {
                    openTip(position);
                }
                else
                {
                    EventBus.getDefault().post(new SaleSelectedEvent(position));
                }
            }
        });

    }

    /**
     * The second argument of each placeholder is the key the tutorial uses to open the matching
     * tip.
     */
    private ArrayList buildTipItems()
    {
        ArrayList<ListingItem> list = new ArrayList<ListingItem>();
        Note note = new Note();
        note.color = ResourcesCompat.getColor(getResources(), R.color.app_tint_blue_dark, getContext().getTheme());

        note.title = "Tip - Adding Sales to Your Route";
        list.add(new PlaceholderListing(note,"add to route"));

        note.title = "Tip - Optimizing Your Route";
        list.add(new PlaceholderListing(note,"optimize route"));

        note.title = "Tip - Route Syncing";
        list.add(new PlaceholderListing(note,"route syncing"));

        note.title = "Tip - Share Your Route";
        list.add(new PlaceholderListing(note,"share route"));

        note.title = "Tip - Print Your Route";
        list.add(new PlaceholderListing(note,"print route"));

        note.title = "Tip - Show Route Only";
        list.add(new PlaceholderListing(note,"show route only"));

        note.title = "Tip - Mark Sale as 'Done'";
        list.add(new PlaceholderListing(note,"mark as complete"));

        return list;
    }

    /**
     * Passes the placeholder's markerId to TutorialPagerActivity as the openTip extra.
     */
    private void openTip(int position)
    {
        Intent intent = new Intent(getActivity(), TutorialPagerActivity.class);

        intent.putExtra("openTip", ((PlaceholderListing)adapter.getItem(position)).markerId);

        // Call the child activity
        startActivity(intent);
    }

    private void onSignInClick(View v)
    {
        MapV2 activity = (MapV2) getActivity();
        if(activity != null)
        {
            activity.openMenuItem(R.id.sign_in_menu_button);
        }
    }

    private void onDetailsClick(View v)
    {
        MapV2 activity = (MapV2) getActivity();
        if(activity != null)
        {
            activity.refreshRouteInfo();
        }

        Toast.makeText(getActivity(),"The distance and duration to drive to all sales in your route (the blue lines on your map).",Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the title up in the activity's views, not in rootView. The title is blank when the
     * list is empty or shows tips, and reads "Remaining" as soon as any sale of the day is marked
     * done.
     */
    private void updateDistanceTitle()
    {
        TextView distance_title = (TextView) getActivity().findViewById(R.id.myroute_distance_title);
        if(null == distance_title) return;

        List<SaleListing> sales = MapState.getInstance().getSalesForCurrentDay();
        boolean hasDone = false;
        for(int i = 0; i < sales.size(); i++)
        {
            SaleListing s = sales.get(i);
            if(s.data.markedDone) hasDone = true;
        }

        if(!(adapter.getCount() == 0 || adapter.getItem(0) instanceof PlaceholderListing))
        {
            if(hasDone)
            {
                distance_title.setText("Travel to Remaining Sales");
            }
            else
            {
                distance_title.setText("Travel to All Sales");
            }
        }
        else
        {
            distance_title.setText("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.myroute, container, false);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Rebuilds the whole list on every resume, so changes made elsewhere appear.
        reloadRoute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((Button) rootView.findViewById(R.id.sync_setup_button)).setOnClickListener((v) -> onSignInClick(v));

        TextView tv = (TextView) rootView.findViewById(R.id.myroute_details);
        tv.setOnClickListener((v) -> onDetailsClick(v));
    }

    /**
     * A radius of 0 is shown as "(Tap to refresh)". Otherwise the distance has up to two decimals,
     * so 12.3456 shows as "12.35 mi" and the offset shows as minutes. The button shows the stored
     * sign-in name when there is one.
     */
    public void updateHeader()
    {
        if(getActivity() == null || rootView == null) return;

        if(adapter == null)
        {
            loadRoute();
        }

        TextView tv = (TextView) rootView.findViewById(R.id.myroute_details);
        List<SaleListing> allsales = MapState.getInstance().getSalesForCurrentDay();
        if(allsales.size() > 0)
        {
            if(MapState.getInstance().getRadius() != 0)
            {
                DecimalFormat df = new DecimalFormat("#.##");
                tv.setText("Distance: " + df.format(MapState.getInstance().getRadius()) + " mi\nDuration: " + MapState.getInstance().getOffset() + " min");
            }
            else
            {
                tv.setText("(Tap to refresh)");
            }
        }
        else
        {
            tv.setText("");
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
        String name = prefs.getString("google_plus_name", null);
        String text;
        if(name != null)
        {
            text = "Signed in as " + name;
        }
        else
        {
            text = "Sync Setup";
        }

        Button btn = (Button) rootView.findViewById(R.id.sync_setup_button);
        btn.setText(text);

        updateDistanceTitle();
    }

    public void reloadRoute()
    {
        loadRoute();
    }

    public void refreshAdapter()
    {
        if(adapter != null)
        {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

    // sales of the current day marked done, plus MapState.maxListSize()
    public int countSubsInRoute()
    {
        int day = MapState.getInstance().getDay();
        // The count covers the same day that getSalesForCurrentDay returns, so the dim position
        // matches the rows.
        List<SaleListing> sales = MapState.getInstance().getSalesForDay(day);
        int subs = 0;
        for(int i = 0; i < sales.size(); i++)
        {
            SaleListing s = sales.get(i);
            if(s.data.markedDone) subs++;
        }
        return subs + MapState.maxListSize();
    }

    /**
     * A route of more than 9 sales needs 499 access. Without any access a subscribe dialog
     * appears; with only 199 access an upgrade dialog appears. Either dialog means no request is
     * sent. For example, 10 sales with no subscription shows the subscribe dialog, while exactly 9
     * sales is always sent.
     */
    public void optimizeRoute(boolean isAuto)
    {
        if(MapState.getInstance().getSalesForCurrentDay().size() > 9 && !SubscriptionManager.has199Access() && !SubscriptionManager.has499Access())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AlertDialog);
            builder.setMessage("Only the first 8 sales of your route will be optimized. Subscribe to optimize up to 24 sales!").setTitle("Over Limit").setPositiveButton("Subscribe...", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    ((MapV2) getActivity()).SubscribeClick(null);
                }
            }).setNegativeButton("Cancel", null);
            AlertDialog alert = builder.create();
            alert.show();
        }
        else if(MapState.getInstance().getSalesForCurrentDay().size() > 9 && SubscriptionManager.has199Access() && !SubscriptionManager.has499Access())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AlertDialog);
            builder.setMessage("Only the first 8 sales of your route will be optimized. Please upgrade to the next subscription level to optimize up to 24 sales!").setTitle("Over Limit").setPositiveButton("Upgrade", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    ((MapV2) getActivity()).showUpgrade();
                }
            }).setNegativeButton("Cancel", null);
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            String request_url = MapState.buildDirectionsUrl(true, isAuto);
            // When MapState returns no URL, nothing is sent and no event is tracked.
            if(null != request_url)
            {
                new OptimizeRouteTask().execute(new String[]{request_url});

                // Tracked as -1 when the list was never loaded.
                int ordersCount = -1;
                if(adapter != null) ordersCount = adapter.getCount();

                if(getActivity() != null)
                {
                    GlobalAppClass app = ((GlobalAppClass) getActivity().getApplication());
                    app.trackEvent("MyRoute", "button", "optimize", ordersCount);
                }
            }
        }
    }

    /**
     * doInBackground performs the blocking request; onPostExecute applies the result on the UI
     * thread.
     */
    private class OptimizeRouteTask extends AsyncTask
    {
        /**
         * Returns an empty string on a failed call or a non-success status. applyOptimizedRoute
         * then fails to parse it and shows the error note.
         */
        protected String requestOptimizedRoute(String... url)
        {
            String resp = "";
            String request_url = url[0];
            new StringBuilder().append("OptimizeRoute: ").append(request_url);

            Request post = new Request.Builder().url(request_url).build();
            try(Response response = MapState.getInstance().getHttpClient().newCall(post).execute())
            {
                if(response.isSuccessful())
                {
                    resp = response.body().string();
                }
            }
            catch(Exception ex)
            {
                ex.toString();
            }

            return resp;
        }

        /**
         * Done sales keep their relative order at the front, and the rest follow waypoint_order.
         * For example, with A (done), B, C, D: marksort is B,C,D and newOrder starts as A. Order
         * 1,0 adds C and B, then D is appended, giving A,C,B,D.
         */
        protected void applyOptimizedRoute(String resp)
        {
            try
            {
                Object jobj = new JSONTokener(resp).nextValue();
                JSONArray routes = ((JSONObject) jobj).getJSONArray("routes");
                JSONObject route = routes.getJSONObject(0);

                ArrayList<SaleListing> newOrder = new ArrayList<>();

                JSONArray order = route.getJSONArray("waypoint_order");
                // An empty waypoint_order leaves the sales untouched but still logs the optimize.
                if(order.length() >= 1)
                {
                    List<SaleListing> oldlist = MapState.getInstance().getSalesForCurrentDay();
                    List<SaleListing> marksort = new ArrayList<SaleListing>();

                    //build markersort list by checking who is markedDone and adding them first
                    for(int i = 0; i < oldlist.size(); i++)
                    {
                        if(oldlist.get(i).data.markedDone == false)
                        {
                            marksort.add(oldlist.get(i));
                        }
                        else
                        {
                            newOrder.add(oldlist.get(i));
                        }
                    }

                    //now add the rest back in the optimized order
                    for(int i = 0; i < order.length(); i++)
                    {
                        // Each index points into marksort, the not-done sales in their current
                        // order, so the request must have listed waypoints in that same order.
                        int pos = Integer.valueOf(order.getInt(i)); // this is the new ordering
                        newOrder.add(marksort.get(pos));
                    }
                    // The order covers only the waypoints: the destination and any sales past the cap follow as before.
                    for(SaleListing s : marksort) if(!newOrder.contains(s)) newOrder.add(s);

                    // Sales are reordered before the activity redraws and commits, because those
                    // calls read MapState.
                    MapState.getInstance().reorderSales(newOrder);

                    ((MapV2) getActivity()).updateRouteLines(false);
                    ((MapV2) getActivity()).drawDirections(resp);
                    ((MapV2) getActivity()).commitRouteChanges();

                    refreshRoute();

                    // The note goes on the route panel when it is open and otherwise on the main
                    // layout; constructing the SlidingButton is enough to show it.
                    if(((MapV2) getActivity()).isMyRouteOpen())
                    {
                        SlidingButton note = new SlidingButton((RelativeLayout) getActivity().findViewById(R.id.myroute), "Route optimized", R.color.toast_ok, 300, 3000);
                    }
                    else
                    {
                        SlidingButton note = new SlidingButton((RelativeLayout) getActivity().findViewById(R.id.mainlayout), "Route optimized", R.color.toast_ok, 300, 3000);
                    }
                }

                // Logged only when parsing succeeds, whether or not the order changed.
                AnalyticsTracker.getInstance(getContext()).logOptimize();
            }
            catch(Exception ex)
            {
                // Once the fragment has left its activity there is nowhere to show the error.
                if(getActivity() == null) return;
                if(((MapV2) getActivity()).isMyRouteOpen())
                {
                    SlidingButton note = new SlidingButton((RelativeLayout) getActivity().findViewById(R.id.myroute), "Error... cannot optimize...", R.color.toast_warning, 300, 3000);
                }
                else
                {
                    SlidingButton note = new SlidingButton((RelativeLayout) getActivity().findViewById(R.id.mainlayout), "Error... cannot optimize...", R.color.toast_warning, 300, 3000);
                }

                ex.toString();
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return requestOptimizedRoute((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            applyOptimizedRoute((String) result);
        }
    }

    /**
     * Recomputes the dim position, then rebinds the first row whose label equals the sale's url
     * with the cached filters. Exceptions are ignored.
     */
    public void updateSale(SaleListing sale)
    {
        if(adapter == null) return;
        try
        {
            adapter.dimFromPosition = countSubsInRoute();

            // update the item showing this sale
            for(int i = 0; i < adapter.getCount(); i++)
            {
                ListingItem item = adapter.getItem(i);
                if(item.getLabel().equals(sale.data.url))
                {
                    item.bind(sale, keywordFilters);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        catch(Exception ex)
        {
            ex.toString();
        }
    }
}
