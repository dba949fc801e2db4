/*
 * Gives one sale-detail page to each loaded sale, in the sorted order of the shared map state.
 * Marker ids are copied into an array when the adapter is built, so later changes to the sales do
 * not change the page count. getSaleAt still reads the live sales map.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telvono.SaleInfoFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SaleInfoPagerAdapter extends FragmentStateAdapter {
    private final Map fragmentsByPosition = new HashMap();
    /**
     * Sized from the sales count when the adapter is built; the constructor then fills it in
     * sorted order.
     */
    private final String[] markerIds = new String[MapState.getInstance().sales.size()];

    public SaleInfoPagerAdapter(FragmentActivity activity) {
        super(activity);
        Iterator iterator = MapState.getInstance().getSortedSales().iterator();
        int position = 0;
        while (iterator.hasNext()) {
            markerIds[position++] = (String) ((Map.Entry) iterator.next()).getKey();
        }
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment frag = new SaleInfoFragment();
        Bundle args = new Bundle();
        args.putString("markerid", markerIds[position]);
        frag.setArguments(args);
        // Keeps the most recent fragment made for each position, so getFragmentAt returns null for
        // a position not yet created.
        fragmentsByPosition.put(position, frag);

        return frag;
    }

    public int positionOfMarker(String markerId) {
        for (int i = 0; i < markerIds.length; i++) {
            if (markerIds[i].equals(markerId)) {
                return i;
            }
        }

        // An unknown id also gives 0, the same as the first page.
        return 0;
    }

    public Fragment getFragmentAt(int position) {
        return (Fragment) this.fragmentsByPosition.get(position);
    }

    public SaleListing getSaleAt(int index) {
        if (index < this.markerIds.length) {
            String markerId = this.markerIds[index];
            return (SaleListing) MapState.getInstance().sales.get(markerId);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return this.markerIds.length;
    }
}
