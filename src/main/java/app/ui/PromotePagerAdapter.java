/*
 * Builds four promotion pages; the last one names the sale's date and carries the purchase button.
 * The texts are fixed in the constructor, and each getItem call creates a new PromoteFragment with
 * its text in the arguments.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PromotePagerAdapter extends FragmentStatePagerAdapter {
    String[] promoteTexts = new String[4];
    private Lock lock = new ReentrantLock();

    public PromotePagerAdapter(FragmentManager fm, Note sale) {
        super(fm);
        promoteTexts[0] =
                "Promote your sale with Yard Sale Treasure Map to make sure your sale stands out!";
        promoteTexts[1] = "Over half of yard sales are posted the day before the sale." +
                "\n\nDon't let your sale get lost in the crowd!";
        promoteTexts[2] = "Your sale will stand out with a larger ☆ marker that always stays in front of other markers.  " +
                "The list view will also highlight your sale.";
        // sale.timestamp is read as seconds, and the long literal keeps the multiplication in long
        // arithmetic. The date prints in UTC as the full weekday name followed by month/day, with
        // the weekday in the device's default locale.
        Date date = new Date(sale.timestamp * 1000L);
        DateFormat dateFormat = new SimpleDateFormat("EEEE M/d");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formatted = dateFormat.format(date);

        promoteTexts[3] = "Promote your sale now for " + formatted;
    }

    @Override
    public int getCount() {
        // The lock guards reads of the text array; getCount and getItem each take it separately.
        lock.lock();
        int numItems = promoteTexts.length;
        lock.unlock();
        return numItems;
    }

    @Override
    public Fragment getItem(int position) {
        PromoteFragment fragment = new PromoteFragment();
        Bundle args = new Bundle();
        lock.lock();
        args.putString("promote_text", promoteTexts[position]);
        lock.unlock();
        // The last position is 3, so only the fourth page gets the button.
        if (position == promoteTexts.length - 1) {
            args.putBoolean("show_button", true);
        }
        fragment.setArguments(args);
        return fragment;
    }
}
