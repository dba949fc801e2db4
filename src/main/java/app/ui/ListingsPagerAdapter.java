/*
 * Supplies the two listing pages and fans commands out to them, keeping direct references so
 * callers can reach a page without a lookup. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, the
 * framework resumes only the visible page. pauseAll and resumeAll call the lifecycle methods on
 * both pages directly.
 */
package app.ui;

import android.os.Handler;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ListingsPagerAdapter extends FragmentPagerAdapter {
    public ListingsPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * One instance of each page is created with the adapter. getItem returns the same objects
     * every time; after a restore the fragment manager hands back its own pages instead, and
     * instantiateItem puts those here, so calls below reach the pages the pager shows.
     */
    AllListingsFragment allFragment = new AllListingsFragment();
    MyRouteFragment  routeFragment = new MyRouteFragment();

    public void updateRouteHeader() {
        routeFragment.updateHeader();
    }

    public boolean updateListing(SaleListing listing) {
        // The route page is updated as well, but only the "All" page's answer is returned.
        boolean wasAdded = allFragment.updateListing(listing);
        routeFragment.updateSale(listing);

        return wasAdded;
    }

    @Override
    public int getCount() { return 2; }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) return "All";
        return "My Route";
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return allFragment;
        }

        return routeFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        if (position == 0) allFragment = (AllListingsFragment) page;
        else routeFragment = (MyRouteFragment) page;
        return page;
    }

    public void refreshAll() {
        allFragment.showLoading();
        routeFragment.refreshAdapter();
    }

    public void hideLoading() {
        allFragment.hideLoading();
    }

    public void optimizeRoute(boolean optimize) {
        // While the route page is missing, the call is retried 250 ms later. new Handler() uses
        // the calling thread's Looper, so this must run on a thread that has one, such as the main
        // thread.
        if (routeFragment == null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    optimizeRoute(optimize);
                }
            }, 250);
        }
        if (routeFragment != null) routeFragment.optimizeRoute(optimize);
    }

    public void pauseAll() {
        allFragment.onPause();
        routeFragment.onPause();
    }

    public void onDataChanged() {
        allFragment.onDataChanged();
    }

    public void reloadRoute() {
        routeFragment.reloadRoute();
    }

    public void resumeAll() {
        allFragment.onResume();
        routeFragment.onResume();
    }
}
