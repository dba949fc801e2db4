/*
 * Hosts a two-tab pager, "All" and "My Route", and forwards list commands from the rest of the
 * screen to ListingsPagerAdapter. The adapter exists only after onViewCreated, so every forwarding
 * method checks for null and does nothing when called earlier. In that case updateListing reports
 * false.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telvono.R;

public class ListingsFragment extends Fragment {
    private ListingsPagerAdapter pagerAdapter;

    public ListingsFragment() {

    }

    public void refreshListings() {
        if (pagerAdapter != null) pagerAdapter.refreshAll();
    }

    public void hideLoading() {
        if (pagerAdapter != null) pagerAdapter.hideLoading();
    }

    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.listings_viewpager_layout, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        viewPager = view.findViewById(R.id.listings_pager);
        tabLayout = view.findViewById(R.id.listings_tab_layout);

        // setupWithViewPager listens for the pager's adapter being set, so the tabs fill in once
        // setAdapter runs below.
        tabLayout.setupWithViewPager(viewPager);

        // The child fragment manager ties the pages to this fragment's lifecycle rather than to
        // the activity's.
        pagerAdapter = new ListingsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
    }

    public void resetListings() {
        if (pagerAdapter != null) pagerAdapter.pauseAll();
    }

    /**
     * Only resumes both pages; the query text itself is not read here.
     */
    public void applyFilter(String queryText) {
        if (pagerAdapter != null) pagerAdapter.resumeAll();
    }

    public void showRouteTab(boolean optimize) {
        if (pagerAdapter != null) {
            pagerAdapter.optimizeRoute(optimize);
            // Position 1 is the route page in the adapter's fixed page order.
            viewPager.setCurrentItem(1);
        }
    }

    public void reloadListings() {
        if (pagerAdapter != null) pagerAdapter.onDataChanged();
    }

    /** Rebuilds the "All" rows from the same sales, so that they take changed keyword colours and highlights. */
    public void redrawListings() {
        if (pagerAdapter != null) pagerAdapter.allFragment.redrawRows();
    }

    public void reloadRoute() {
        if (pagerAdapter != null) pagerAdapter.reloadRoute();
    }

    public void showAllTab() {
        if (viewPager != null) viewPager.setCurrentItem(0);
    }

    public void refreshRoute() {
        if (pagerAdapter != null) pagerAdapter.updateRouteHeader();
    }

    public boolean updateListing(SaleListing newListing) {
        if (pagerAdapter != null) {
            return pagerAdapter.updateListing(newListing);
        }
        return false;
    }
}
