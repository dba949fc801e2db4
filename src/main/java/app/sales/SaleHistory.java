/*
 * Stores, for each map location, when the user viewed, visited or hid a sale, and turns that
 * record into display text or a hidden flag. Every read and write finds the row by the listing's
 * micro-degree coordinates divided by 100, through the HistoryDao from MapState's database. The
 * mark methods stamp the current time in seconds and pass one nonzero field to recordHistory.
 * recordHistory merges it into any existing row on a background thread, while reads run on the
 * caller's thread.
 */
package app.sales;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.ui.MapState;
import app.ui.SaleListing;

/**
 * Records the user's prior interactions with sales
 *  so we can show them when they revisit the same listing
 */
public class SaleHistory {
    /**
     * Five days in seconds: 5 × 24 × 60 × 60 = 432000.
     */
    private static int recentWindowSec = 5 * 24 * 60 * 60;

    /**
     * Filled in by findByLatLng, and update() matches on it. A record created by recordHistory
     * leaves it at 0.
     */
    public int uid;

    public int latE4;
    public int lngE4;

    /**
     * Seconds since the epoch; 0 means never set.
     */
    public long timestampViewed;
    public long timestampVisited;
    /**
     * Besides a time, this may hold -1, written by unmarkHidden.
     */
    public long timestampHidden;

    public SaleHistory(int lat, int lng, long viewed, long visited, long hidden) {
        this.latE4 = lat;
        this.lngE4 = lng;
        this.timestampViewed = viewed;
        this.timestampVisited = visited;
        this.timestampHidden = hidden;
    }

    public static String buildHistoryText(SaleListing lis) {
        SaleHistory oldSale = MapState.getInstance().getDatabase().getHistoryDao().findByLatLng(lis.getLocation().getLatMicro()/100, lis.getLocation().getLngMicro()/100);

        String historyText = "";
        if(oldSale != null) {
            long now = System.currentTimeMillis()/1000;

            final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yy", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            // A view is listed only once it is older than the window. A view 86400 seconds (one
            // day) ago gives 86400 > 432000, which is false, so it is left out.
            if(oldSale.timestampViewed != 0 && now - oldSale.timestampViewed > recentWindowSec) {
                // Stored seconds are multiplied by 1000 because Date takes milliseconds. The
                // formatter prints a UTC month-day-year date.
                historyText += "\uD83D\uDDD3 Viewed a listing here on " + formatter.format(new Date(oldSale.timestampViewed*1000)) + ".\n";
            }
            if(oldSale.timestampVisited > 0) {
                historyText += "\uD83D\uDE97 Visited a sale here on " + formatter.format(new Date(oldSale.timestampVisited*1000)) + ".\n";
            }

            // The test is > 0, so the -1 written by unmarkHidden prints nothing.
            if(oldSale.timestampHidden > 0) {
                historyText += "\uD83D\uDC7B Sale marked 'hidden' on " + formatter.format(new Date(oldSale.timestampHidden*1000)) + ".\n";
            }
        }
        return historyText;
    }

    public static boolean isHidden(SaleListing lis) {
        SaleHistory oldSale = MapState.getInstance().getDatabase().getHistoryDao().findByLatLng(lis.getLocation().getLatMicro()/100, lis.getLocation().getLngMicro()/100);
        return (oldSale != null && oldSale.timestampHidden > 0);
    }

    public static void markHidden(final SaleListing lis) {
        long now = System.currentTimeMillis()/1000;
        recordHistory(lis, 0, 0, now);
    }
    
    public static void markViewed(final SaleListing lis) {
        long now = System.currentTimeMillis()/1000;
        recordHistory(lis, now, 0, 0);
    }

    public static void markVisited(final SaleListing lis) {
        long now = System.currentTimeMillis()/1000;
        recordHistory(lis, 0, now, 0);
    }

    public static void unmarkHidden(final SaleListing lis) {
        // recordHistory treats 0 as "leave unchanged", so -1 is used instead. It overwrites the
        // stored time with a value that the > 0 tests read as not hidden.
        recordHistory(lis, 0, 0, -1);
    }

    /**
     * Returns at once, and the lookup and write happen later on a new thread. An isHidden call
     * right after markHidden may therefore still see the old value.
     */
    private static void recordHistory(final SaleListing lis, final long viewed, final long visited, final long hidden) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // One at a time, so two calls for the same place cannot both insert or overwrite each other.
                synchronized (SaleHistory.class) {
                    int lat = lis.location.getLatMicro()/100;
                    int lng = lis.location.getLngMicro()/100;

                    HistoryDao historyDao = MapState.getInstance().getDatabase().getHistoryDao();
                    SaleHistory sale = historyDao.findByLatLng(lat, lng);

                    if(sale == null) {
                        historyDao.insert(new SaleHistory(lat, lng, viewed, visited, hidden));
                    } else {
                        // message is built but not logged
                        new StringBuilder().append("sale history - viewed sale on ").append(sale.timestampViewed);

                        // Only the first view is kept. Visited and hidden take the value from the
                        // latest nonzero call.
                        if(viewed != 0 && sale.timestampViewed == 0) {
                            sale.timestampViewed = viewed;
                        }
                        if(visited != 0) {
                            sale.timestampVisited = visited;
                        }
                        if(hidden != 0) {
                            sale.timestampHidden = hidden;
                        }
                        historyDao.update(sale);
                    }
                }
            }
        })).start();
    }
}
