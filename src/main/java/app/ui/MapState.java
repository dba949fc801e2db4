/*
 * Holds the app's shared map-screen state in one lazily created instance. It keeps the chosen
 * weekday, the location inputs (a device fix, a manual pick and a saved point), the filter text,
 * and shared services such as the OkHttp client with its disk cache and the Room database. Sale
 * listings are kept in two places: a uuid-keyed `sales` map, which is sorted by maxDistance on
 * request, and a RouteManager that holds the ordered per-day lists used for reordering, routing
 * and nearby alerts. Navigation is a chain of dialogs: showAddressDialog, then confirmNavigation,
 * then navigate, which fires a VIEW intent. Static helpers cover permission prompts, weekday math,
 * colour names and building a Directions URL from the selected day's unfinished sales.
 */
package app.ui;

import app.analytics.AddressLookup;
import app.analytics.MarkerColors;
import app.analytics.MicroGeoPoint;
import app.cymemex.CymeMexRepository;
import app.events.DrivingEvent;
import app.events.SaleListChangedEvent;
import app.sales.CategoryFilter;
import app.sales.MarkerDatabase;
import app.sales.RouteManager;
import subscription.SubscriptionManager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.telvono.R;
import com.telvono.data.AppDatabase;
import com.telvono.utilities.GlobalAppClass;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton holding global application state: current location, sales list,
 * filter settings, and references to shared services (HTTP client, cache, database).
 */
public final class MapState {
    public boolean darkMode;

    public boolean loaded;
    /**
     * Set to true by checkBackgroundPermission whenever background location is missing. It is
     * cleared only when the rationale dialog is continued or cancelled.
     */
    public static boolean backgroundPermissionPending;



    public final String TAG = MapState.class.getSimpleName();
    public final String baseUrl = "https://app.example";
    /**
     * Raw map from sale uuid to SaleListing, created as a ConcurrentHashMap. setSaleRating looks
     * entries up by uuid, and getSortedSales orders its entries.
     */
    public Map sales;
    private long timestamp;
    /**
     * Selected weekday on the scale 0 = Sunday to 6 = Saturday, the same scale dayOfWeekOf
     * returns. It keys every RouteManager day lookup and the MarkerDatabase saves in reorderSales.
     */
    private int day;
    private float radius;
    private int offset;
    private int limit;
    private Location lastLocation;
    /**
     * When set, this takes precedence over lastLocation in resolveLocation. buildDirectionsUrl
     * uses it too, unless its micro latitude is 0.
     */
    private MicroGeoPoint manualLocation;
    /**
     * In-memory copy of the point persisted by saveLastLocation. It is loaded from preferences on
     * the first getSavedLocation call.
     */
    private MicroGeoPoint savedLocation;
    private LatLng origin;
    private Address address;
    private String filterText;
    /**
     * When true, buildDirectionsUrl adds the key parameter even for routes that are not optimized.
     */
    private boolean keyEnabled;
    private OkHttpClient httpClient;
    private Cache httpCache;
    private CymeMexRepository cymeMexRepository;
    /**
     * Once true, navigate stops offering the choice between navigation apps. Nothing in this class
     * resets it.
     */
    private boolean navDialogShown;
    private boolean useWaze;
    /**
     * Stays at -1 until loadUnlockSetting reads a value from server data.
     */
    public int addSalesToUnlock;
    public int counter;
    private AppDatabase database;


    /**
     * Private, so the only instance is the one SingletonHolder creates.
     */
    private MapState() {
        sales = new ConcurrentHashMap();
        timestamp = 0;
        day = 6;
        radius = 0;
        offset = 0;
        limit = 5;
        lastLocation = null; manualLocation = null; savedLocation = null;
        origin = null;
        address = null;
        filterText = null;
        keyEnabled = true;
        httpClient = null;
        cymeMexRepository = null;
        navDialogShown = false;
        useWaze = false;
        darkMode = false;
        loaded = false;
        addSalesToUnlock = -1;
        counter = 0;
    }



    /**
     * Initialization-on-demand holder: the JVM runs this class's static initializer once, on the
     * first getInstance call, so the instance is built lazily and exactly once.
     */
    private static abstract class SingletonHolder {
        static final MapState instance = new MapState();
    }
    public static MapState getInstance() {
        return SingletonHolder.instance;
    }

    public int getDay() {
        return day;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    /**
     * If the key is missing or is not an int, the JSONException is swallowed and addSalesToUnlock
     * keeps its previous value (-1 at first).
     */
    public void loadUnlockSetting(JSONObject data) {
        try {
            addSalesToUnlock = data.getInt("addSalesToUnlockSub");
        } catch (JSONException e) {
        }
    }

    /** Zero-indexed (Sunday = 0 .. Saturday = 6). */
    public static int dayOfWeekOf(long timestampSeconds) {
        Calendar cal = Calendar.getInstance();
        // Converts seconds to milliseconds. Calendar.getInstance() works in the device's default
        // time zone.
        cal.setTimeInMillis(timestampSeconds * 1000L);

        // Shifts the time forward 8 hours before reading the weekday, so late-evening times count
        // as the next day. For example, Saturday 18:00 becomes Sunday 02:00 and the method returns
        // 0.
        cal.add(Calendar.HOUR, 8);
        return cal.get(Calendar.DAY_OF_WEEK) - 1;
    }
    public float getRadius() {
        return radius;
    }

    public void setManualLocation(MicroGeoPoint manualLocation) {
        this.manualLocation = manualLocation;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * With broadcast true, posts a SaleListChangedEvent on the default EventBus for its
     * subscribers. With false, the day changes without notice.
     */
    public void setDay(int day, boolean broadcast) {
        this.day = day;
        if (broadcast) {
            EventBus.getDefault().post(new SaleListChangedEvent());
        }
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Updates the cached savedLocation so later getSavedLocation calls skip the preferences read.
     * The preferences store integer micro-degrees, so digits past the sixth decimal are truncated:
     * 37.4219999 is stored as 37421999.
     */
    public void saveLastLocation(Context context, double latitude, double longitude) {
        savedLocation = new MicroGeoPoint(latitude, longitude);
        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_latitude", (int)(latitude*1E6));
        editor.putInt("last_longitude", (int)(longitude*1E6));
        editor.apply();
    }

    /**
     * Builds the client and its 10 MiB cache on the first call only; later calls ignore the
     * context. Until this runs, getHttpClient returns null and httpCache is null. isCached and
     * removeCachedResponse catch the resulting exception and report "not cached" or do nothing.
     */
    public OkHttpClient getOrCreateHttpClient(Context context) {
        if (httpClient == null) {
            File cacheDir = new File(context.getCacheDir(), "http-cache");
            long cacheSize = 10 * 1024 * 1024; // 10 MiB
            httpCache = new Cache(cacheDir, cacheSize);
            // Every response returned to callers passes through createCacheInterceptor, which
            // rewrites its Cache-Control header.
            httpClient = new OkHttpClient.Builder()
                    .addInterceptor(createCacheInterceptor())
                    .cache(httpCache)
                    .build();
        }
        return httpClient;
    }

    public void setOrigin(LatLng origin) {
        this.origin = origin;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Reads preferences only while nothing is cached in memory. If nothing was ever saved, both
     * keys default to 0 and the result is the point 0,0. A stored 37421999 becomes 37.421999.
     */
    public MicroGeoPoint getSavedLocation(Context context) {
        if (savedLocation == null) {
            SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
            double savedLatitude = prefs.getInt("last_latitude", 0) / 1E6;
            double savedLongitude = prefs.getInt("last_longitude", 0) / 1E6;
            savedLocation = new MicroGeoPoint(savedLatitude, savedLongitude);
        }
        return savedLocation;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public LatLng getOrigin() {
        return origin;
    }

    /**
     * Trims the text and lowercases it with Locale.US. Null, empty and one-character results
     * become null, so " A " clears the filter while " Tools" is stored as "tools".
     */
    public void setFilterText(String filterText) {
        if (filterText == null) {
            this.filterText = null;
        } else {
            this.filterText = filterText.trim().toLowerCase(Locale.US);
            if (this.filterText.length() <= 1) {
                this.filterText = null;
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setKeyEnabled(boolean enabled) {
        this.keyEnabled = enabled;
    }

    public Address getAddress() {
        return address;
    }

    /**
     * Edits the listing's Note in place. An unknown uuid is ignored.
     */
    public void setSaleRating(String uuid, int rating, int ratingCount) {

        SaleListing listing = (SaleListing) MapState.getInstance().sales.get(uuid);
        if (listing != null) {
            Note data = listing.data;
            data.rating = rating;
            data.ratingCount = ratingCount;
        }
    }

    /**
     * Writes each listing's index into syncState and saves it under the selected day at that
     * position, then hands the whole list to RouteManager. Because of this, a later saveSale
     * reuses the same position.
     */
    public void reorderSales(List salesList) {

        for (int i = 0; i < salesList.size(); ++i) {
            ((SaleListing) salesList.get(i)).data.syncState = i;

            MarkerDatabase.getInstance().saveForDay((SaleListing) salesList.get(i), day, i);
        }

        saleList.setSales(salesList);
    }

    /**
     * Holds the per-day sale lists; every day-based method in this class delegates to it. Field
     * initializers run before the constructor body, so it exists before any method can use it.
     */
    private RouteManager saleList = new RouteManager();


    public List getSalesForCurrentDay() {
        return getSalesForDay(day);
    }

    public boolean updateSale(SaleListing sale) {
        return saleList.updateSale(sale);
    }
    public List getSalesForDay(int day) {

        return saleList.getSalesForDay(day);
    }

    /**
     * Picks the day from the listing's own timestamp through dayOfWeekOf, not from the selected
     * day. The listing is saved at its current syncState position.
     */
    public void saveSale(SaleListing listing)
    {
        int day = dayOfWeekOf(listing.data.timestamp);
        MarkerDatabase.getInstance().saveForDay(listing, day, listing.data.syncState);
    }

    /**
     * Priority order: the manual location first, then the device fix if its latitude is not 0,
     * otherwise the lat/lng passed in. With no manual pick and a fix at latitude 0, the arguments
     * come back unchanged.
     */
    public MicroGeoPoint resolveLocation(double lat, double lng) {
        if (MapState.getInstance().getManualLocation() != null) {
            lat = this.getManualLocation().getLatMicro() / 1E6;
            lng = this.getManualLocation().getLngMicro() / 1E6;
        }
        else if (this.getLastLocation() != null && this.getLastLocation().getLatitude() != 0) {
            lat = this.getLastLocation().getLatitude();
            lng = this.getLastLocation().getLongitude();
        }
        return new MicroGeoPoint(lat, lng);
    }

    public String getFilterText() {
        return filterText;
    }

    public SortedSet getSortedSales() {
        return sortSales(sales);
    }

    public boolean isKeyEnabled() {
        return keyEnabled;
    }

    /**
     * Replaces whatever Cache-Control the server sent with a 5-minute max-age ("max-age=300") on
     * every response.
     */
    private Interceptor createCacheInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                CacheControl cacheControl = new CacheControl.Builder()
                        .maxAge(5, TimeUnit.MINUTES)
                        .build();

                return response.newBuilder()
                        .header("Cache-Control", cacheControl.toString())
                        .build();
            }
        };
    }

    /**
     * Scans the cached URLs in order and needs an exact string match, so the same resource with
     * different query text counts as a different entry.
     */
    public boolean isCached(String url) {
        try {
            Iterator<String> urls = httpCache.urls();
            while (urls.hasNext()) {
                String currentUrl = urls.next();
                if (currentUrl.equals(url)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Cache not available; report the url as not cached.
        }
        return false;
    }

    public boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            // Throws NameNotFoundException when the package is absent; that is caught below and
            // turned into false.
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public int indexOfSale(SaleListing sale) {


        return saleList.indexOfSale(sale);
    }

    /**
     * Uses the same 0–6 scale as day but reads the current weekday directly, without the 8-hour
     * shift that dayOfWeekOf applies.
     */
    public boolean isToday() {
        return getDay() == (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
    }

    public String getBaseUrl() {
        return baseUrl;
    }


    public void addSale(SaleListing sale) {

        saleList.addSale(sale);
    }

    /**
     * A negative index from RouteManager means the listing is not in any tracked list.
     */
    public boolean isSaleListed(SaleListing sale) {
        return saleList.indexOfSale(sale) >= 0;
    }

    /**
     * Does nothing without a device fix. When RouteManager.markNear reports true, a DrivingEvent
     * with driving set to true is posted on the default EventBus.
     */
    public void notifyNearbySale() {
        if (lastLocation == null) return;
        double lat = lastLocation.getLatitude();
        double lng = lastLocation.getLongitude();
        boolean alert = saleList.markNear(lat, lng);
        if (alert) {
            DrivingEvent event = new DrivingEvent();
            event.setDriving(true);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * True when neither location source exists. It is also true when the device fix has latitude
     * exactly 0, which counts as no fix even if a manual location is set.
     */
    public boolean needsLocation() {
        return (lastLocation == null && manualLocation == null) ||
                (lastLocation != null && lastLocation.getLatitude() == 0);
    }

    /**
     * Takes one of three paths. An address ending in "Hidden" gets only an info dialog and never
     * navigates. A street-like address gets a choice between the address and the marker. Anything
     * else goes straight to confirmNavigation with marker coordinates.
     */
    public void showAddressDialog(SaleListing sale, Context context) {
        if (sale.data.address.endsWith("Hidden")) {
            new AlertDialog.Builder(context, R.style.Theme_AlertDialog)
                    .setTitle("Hidden Address")
                    .setMessage("The address of this sale is not yet released by the seller. Please check back later!")
                    .setIcon(android.R.drawable.ic_dialog_map)
                    .setNegativeButton("OK", (dialog, which) -> dismissDialog(dialog, which))
                    .show();
            return;
        }

        if (sale.data.address.length() > 5) {
            String addressText = sale.data.address;
            // The period is stripped only for matching; the dialog still shows the original
            // address text.
            if (addressText.endsWith(".")) {
                addressText = addressText.substring(0, addressText.length() - 1);
            }
            // Looks anywhere in the text for a house number, whitespace, 5 to 30 characters, then
            // a street suffix as a whole word, ignoring case. "123 Maple Grove Ave" matches. "12
            // Elm St" does not, because only four characters come before "St", so it falls through
            // to marker navigation.
            Pattern pattern = Pattern.compile("\\d+\\s.{5,30}\\b(drive|dr|avenue|ave|road|rd|" +
                    "street|st|lane|ln|court|ct|circle|cir|loop|point|way|blvd|trail|parkway|pkwy)\\b", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(addressText);
            boolean showDialog = matcher.find();
            if (showDialog) {
                new AlertDialog.Builder(context, R.style.Theme_AlertDialog)
                        .setTitle("Destination Address")
                        .setMessage("Navigate to the address \"" + sale.data.address + "\"?\n\n" +
                                "Alternatively, navigate to the exact map marker location.")
                        .setIcon(android.R.drawable.ic_dialog_map)
                        .setPositiveButton("Navigate to Address", (dialog, which) -> navigateToAddress(sale, context, dialog, which))
                        .setNeutralButton("Navigate to Map Marker", (dialog, which) -> navigateToMarker(sale, context, dialog, which))
                        .setNegativeButton("Cancel", (dialog, which) -> dismissDialogCancel(dialog, which))
                        .show();
                return;
            }
        }

        confirmNavigation(sale, context, false);
    }

    /**
     * Starts a new plain thread on each call. The address field is then written from that thread.
     */
    public void loadAddressAsync() {
        new Thread(() -> {loadAddress();}).start();
    }

    /**
     * Orders entries by the listing's maxDistance, ascending. The comparator never returns 0, so
     * every entry is kept even when distances tie, and a tied entry lands after the ones already
     * added.
     */
    public SortedSet sortSales(Map combinedMap) {
        SortedSet sorted = new TreeSet(new Comparator() {

            public int compareEntries(Map.Entry left, Map.Entry right) {
                if (((SaleListing) left.getValue()).maxDistance < ((SaleListing) right.getValue()).maxDistance) {
                    return -1;
                } else {
                    return 1;
                }
            }

            public int compare(Object left, Object right) {
                return compareEntries((Map.Entry) left, (Map.Entry) right);
            }

        });

        sorted.addAll(combinedMap.entrySet());

        return sorted;
    }
    /**
     * Removing through the iterator returned by Cache.urls() evicts that entry. Only the first
     * exact match is removed.
     */
    public void removeCachedResponse(String url) {

        try {
            Iterator<String> urls = httpCache.urls();
            while (urls.hasNext()) {
                String currentUrl = urls.next();
                if (currentUrl.equals(url)) {
                    urls.remove();
                    break;
                }
            }
        } catch (Exception e) {
            // Nothing to remove when the cache is not available.
        }
    }

    public void removeSale(SaleListing sale) {
        saleList.removeSale(sale);
    }

    /**
     * Created on first use and then reused.
     */
    public CymeMexRepository getCymeMexRepository() {
        if (cymeMexRepository == null) {
            cymeMexRepository = new CymeMexRepository();
        }
        return cymeMexRepository;
    }

    public MicroGeoPoint getManualLocation() {
        return manualLocation;
    }


    /**
     * Built once, using the application context from GlobalAppClass, under the file name "app-db".
     * The registered migrations chain every step from schema 1 to 8, so any older store upgrades
     * one step at a time.
     */
    public AppDatabase getDatabase() {
        if (database == null) {
            database = Room.databaseBuilder(GlobalAppClass.getAppContext(),
                            AppDatabase.class, "app-db")
                    .addMigrations(MIGRATION_1_2,MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8)
                    .build();
        }
        return database;
    }

    /**
     * Latitude and longitude are stored as integer micro-degrees (lat1E6, lng1E6), the same scale
     * used elsewhere in this class.
     */
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `Spreadsheet` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `address` TEXT, `title` TEXT, `description` TEXT, `notes` TEXT, " +
                    "`color` INTEGER NOT NULL, `date` INTEGER NOT NULL, `time` TEXT, `lat1E6` INTEGER NOT NULL, `lng1E6` INTEGER NOT NULL, `uuid` TEXT, `dayOfWeek` INTEGER NOT NULL)");
        }
    };

    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `Posting` (" +
                    "`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`address` TEXT, " +
                    "`city` TEXT, " +
                    "`state` TEXT, " +
                    "`title` TEXT, " +
                    "`description` TEXT, " +
                    "`time` TEXT, " +
                    "`mindate` INTEGER NOT NULL, " +
                    "`maxdate` INTEGER NOT NULL, " +
                    "`email` TEXT, " +
                    "`uuid` TEXT, " +
                    "`fileMeta` TEXT, " +
                    "`submittedAt` INTEGER NOT NULL, " +
                    "`identifier` TEXT" +
                    ")");
        }
    };

    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // The DEFAULT(0) lets existing rows satisfy NOT NULL when the column is added.
            database.execSQL("ALTER TABLE `Spreadsheet` ADD COLUMN `edate` INTEGER NOT NULL DEFAULT(0)");
        }
    };

    /**
     * No schema change, but registering the migration still gives Room a path from version 4 to 5.
     */
    static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // No changes made to the database.
        }
    };

    /**
     * Empty on purpose, so Room has a path from version 5 to 6.
     */
    static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
        }
    };

    static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            recreateCymeMexTable(database);
        }
    };

    static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {

            // The column is nullable TEXT, so existing rows read NULL.
            database.execSQL("ALTER TABLE `Spreadsheet` ADD COLUMN etime TEXT;");
        }
    };

    static void recreateCymeMexTable(@NonNull SupportSQLiteDatabase database) {
        // The table is dropped first, so existing CymeMexSale rows are lost on the 6->7
        // upgrade.
        database.execSQL("DROP TABLE IF EXISTS `CymeMexSale`;");

        // Unlike Spreadsheet, lat1E6 and lng1E6 are nullable here.
        database.execSQL("CREATE TABLE IF NOT EXISTS `CymeMexSale` (" +
                "`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`latitude` REAL NOT NULL, " +
                "`longitude` REAL NOT NULL, " +
                "`timestampSec` INTEGER NOT NULL, " +
                "`durationSec` INTEGER NOT NULL, " +
                "`address` TEXT, " +
                "`errorCode` INTEGER NOT NULL, " +
                "`isPublished` INTEGER NOT NULL, " +
                "`isFromCommunity` INTEGER NOT NULL, " +
                "`serverStatus` TEXT, " +
                "`didVerify` INTEGER NOT NULL, " +
                "`lat1E6` INTEGER, " +
                "`lng1E6` INTEGER" +
                ")");
    }

    private void navigateWithGoogle(SaleListing sale, Context context, boolean useAddress, DialogInterface dialog, int which) {


        dialog.dismiss();
        navigate(sale, context, useAddress);
    }

    /**
     * Switches every later navigation to Waze, since nothing clears useWaze.
     */
    private void navigateWithWaze(SaleListing sale, Context context, boolean useAddress, DialogInterface dialog, int which) {
        dialog.dismiss();
        useWaze = true;
        navigate(sale, context, useAddress);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {

        dialog.dismiss();
    }

    /**
     * Passes true so navigate builds an address query. The listing-error warning in
     * confirmNavigation still applies.
     */
    private void navigateToAddress(SaleListing sale, Context context, DialogInterface dialog, int which) {

        dialog.dismiss();
        confirmNavigation(sale, context, true);
    }

    private void navigateToMarker(SaleListing sale, Context context, DialogInterface dialog, int which) {

        dialog.dismiss();
        confirmNavigation(sale, context, false);
    }

    private static void dismissDialogCancel(DialogInterface dialog, int which) {

        dialog.dismiss();
    }

    /**
     * Runs on the thread from loadAddressAsync.
     */
    private void loadAddress() {
        try {
            address = AddressLookup.lookupAddress(false);
        } catch (IOException e) {
            // Keep the previous address when the lookup fails.
        }
    }

    /**
     * Passes the caller's requestCode through, so the permission result can be matched to the
     * feature that asked (102 or 103 in checkActivityPermission).
     */
    private static void requestActivityPermission(Activity activity, int requestCode, DialogInterface dialogInterface, int which) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, requestCode);
        dialogInterface.dismiss();
    }

    private static void clearBackgroundPermissionFlag(DialogInterface dialog) {
        backgroundPermissionPending = false;
    }

    private static void requestBackgroundPermission(Activity activity, DialogInterface dialogInterface, int which) {
        // Uses the same request code, 104, as the direct request in checkBackgroundPermission.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 104);
        backgroundPermissionPending = false;
        dialogInterface.dismiss();
    }

        private static void requestNotificationPermission(Activity activity, DialogInterface dialogInterface, int which) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 105);
        dialogInterface.dismiss();
    }

    /**
     * Returns the first enabled category, in list order, whose keyword appears in the lowercased
     * title, description or address. Keywords are used as stored, so they must already be
     * lowercase to match. A null list returns null.
     */
    public static CategoryFilter findMatchingCategory(List categories, Note saleData) {
        if (categories != null) {
            for (int index = 0; index < categories.size(); ++index) {

                if (((CategoryFilter) categories.get(index)).enabled &&
                        (saleData.title.toLowerCase().contains(((CategoryFilter) categories.get(index)).keyword) ||
                                saleData.description.toLowerCase().contains(((CategoryFilter) categories.get(index)).keyword) ||
                                saleData.address.toLowerCase().contains(((CategoryFilter) categories.get(index)).keyword)))

                {
                    return (CategoryFilter) categories.get(index);
                }
            }
        }
        return null;
    }

    /**
     * The boolean named dialog chooses an address query (true) or marker coordinates (false). On
     * the first call with Waze installed, this shows the app chooser and returns. Its buttons call
     * navigate again, and the flag then skips the chooser. Without Waze, the flag is set and
     * Google navigation is used directly.
     */
    private void navigate(SaleListing sale, Context context, boolean dialog) {
        if (!navDialogShown) {
            navDialogShown = true;
            boolean wazeInstalled = isPackageInstalled("com.waze", context.getPackageManager());
            if (wazeInstalled) {
                new AlertDialog.Builder(context, R.style.Theme_AlertDialog)
                        .setTitle("Nav App Preference")
                        .setMessage("Which app do you want to use to navigate?")
                        .setIcon(android.R.drawable.ic_dialog_map)
                        .setPositiveButton("Google Navigation", (dialogInterface, i) ->
                                navigateWithGoogle(sale, context, dialog, dialogInterface, i))
                        .setNegativeButton("Waze", (dialogInterface, i) ->
                                navigateWithWaze(sale, context, dialog, dialogInterface, i))
                        .show();
                return;
            }
        }
        // Micro-degrees to degrees: 40712800 becomes 40.7128.
        double latitude = sale.location.getLatMicro() / 1E6;
        double longitude = sale.location.getLngMicro() / 1E6;
        String uriString;
        if (dialog) {
            String encodedAddress = null;
            try {
                // Form-encodes the address, so "12 Oak Rd" becomes "12+Oak+Rd".
                encodedAddress = URLEncoder.encode(sale.data.address, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                navigate(sale, context, false);

            }
            // The Waze address query also carries the marker coordinates in ll.
            if (useWaze) {
                uriString = "waze://?q=" + encodedAddress + "&ll=" + latitude + "," + longitude + "&navigate=yes";
            } else {
                uriString = "google.navigation:q=" + encodedAddress;

            }
        } else {
            if (useWaze) {
                uriString = "waze://?ll=" + latitude + "," + longitude + "&navigate=yes";

            } else {
                uriString = "google.navigation:q=" + latitude + "," + longitude;

            }
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            if (!useWaze) {
                intent.setPackage("com.google.android.apps.maps");
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // No app could handle the navigation intent.
        }
    }

    /**
     * Either fine or coarse location is enough.
     */
    public static boolean hasLocationPermission() {
        Context context = GlobalAppClass.getAppContext();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The literal string "null" counts as no error, as does a null reference. "deleted" is checked
     * before "inaccurate", so an error containing both words gets the cancellation message. Only
     * Continue goes on to navigate.
     */
    private void confirmNavigation(SaleListing sale, Context context, boolean useAddress) {
        String message;

        if (sale.data.listingError != null && !sale.data.listingError.equals("null")) {
            if (sale.data.listingError.contains("deleted")) {
                message = "It looks like this sale was cancelled.";
            } else if (sale.data.listingError.contains("inaccurate")) {
                message = "The address for this sale may not be correct.";
            } else {
                message = "This listing may be incorrect.";
            }
            message += "  Are you sure you want to continue?";
            new AlertDialog.Builder(context, R.style.Theme_AlertDialog)
                    .setTitle("Caution")
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            navigate(sale, context, useAddress);
                        }
                    })
                    .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                        }
                    })
                    .show();
            return;

        }

        navigate(sale, context, useAddress);

    }

    public static long weekdayStartSeconds(int desiredDay) {
        Calendar cal = Calendar.getInstance();
        int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;


        // The result is (desiredDay − current) mod 7, in the range 0..6, and is added below, so it
        // counts days forward. On Friday (5) asking for Monday (1): |5 − 8| % 7 = 3, so Sat, Sun,
        // Mon. Asking for today gives 0.
        int daysAgo = Math.abs(currentDayOfWeek - (7 + desiredDay)) % 7;


        cal.add(Calendar.DAY_OF_MONTH, daysAgo);


        // Only hour and minute are set. Seconds keep the clock's current value, and the division
        // below drops the milliseconds.
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);


        return cal.getTimeInMillis() / 1000;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A connection still being set up counts as available.
            if (info != null && info.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }



    public static float dpToPx(float dp, Context context){
        // Scales by densityDpi / 160: 16 dp at 480 dpi gives 48 px.
        float px = dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
        return px;
    }

    public static float pxToDp(int px) {
        // Uses the system display density and truncates to a whole dp before returning: 50 px at
        // density 3.0 gives 16.
        int dp = (int) (px / Resources.getSystem().getDisplayMetrics().density);
        return dp;
    }



    /**
     * Pads each side of the bounds by 0.002 degrees and uses strict comparisons. Returns false
     * when there is no device fix.
     */
    public static boolean isLocationInBounds(LatLngBounds bounds) {
        Location location = MapState.getInstance().getLastLocation();
        if (location == null) return false;
        return (bounds.southwest.latitude - 0.002 < location.getLatitude() && location.getLatitude() < bounds.northeast.latitude + 0.002 &&
                bounds.southwest.longitude - 0.002 < location.getLongitude() && location.getLongitude() < bounds.northeast.longitude + 0.002);
    }



    /**
     * Matching ignores case. "hidden" maps to fully transparent 0, and any unknown name falls back
     * to opaque red.
     */
    public static int colorFromName(String name) {
        String lower = name.toLowerCase();
        return lower.equals("blue") ? 0xFF0000FF
                : lower.equals("purple") ? 0xFFFF00FF
                : lower.equals("orange") ? MarkerColors.ORANGE
                : lower.equals("green") ? 0xFF00FF00
                : lower.equals("brown") ? MarkerColors.BROWN
                : lower.equals("pink") ? MarkerColors.PINK
                : lower.equals("teal") ? MarkerColors.TEAL
                : lower.equals("yellow") ? 0xFFFFFF00
                : lower.equals("hidden") ? 0x00000000
                : 0xFFFF0000;
    }

    /**
     * The inverse of colorFromName; unknown values read as "Red". Because colorFromName lowercases
     * its input, colorName(0xFF0000FF) gives "Blue", which maps back to the same int.
     */
    public static String colorName(int color) {
        return color == 0xFF0000FF ? "Blue"
                : color == 0xFFFF00FF ? "Purple"
                : color == MarkerColors.ORANGE ? "Orange"
                : color == 0xFF00FF00 ? "Green"
                : color == MarkerColors.BROWN ? "Brown"
                : color == MarkerColors.PINK ? "Pink"
                : color == MarkerColors.TEAL ? "Teal"
                : color == 0xFFFFFF00 ? "Yellow"
                : color == 0x00000000 ? "hidden"
                : "Red";
    }

    /**
     * Draws each character from 36 symbols (digits and uppercase letters). A length of 0 or less
     * gives an empty string.
     */
    public static String randomId(int length) {
        StringBuilder id = new StringBuilder(length);
        while (--length >= 0) {
            id.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(
                    random.nextInt("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".length())
            ));
        }
        return id.toString();
    }

    /**
     * Static initializers run when the class is first initialized, before any static method call,
     * so randomId can use this despite its later position.
     */
    static Random random = new Random();

    /**
     * Returns true only when the permission is already granted. Otherwise it either shows a
     * rationale dialog, whose Ok button requests the permission, or requests it directly; either
     * way it returns false and the outcome arrives in the activity's permission callback. Code 102
     * or 103 picks the message; other codes get a title only.
     */
    public static boolean checkActivityPermission(FragmentActivity activity, int requestCode) {
        boolean granted;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACTIVITY_RECOGNITION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AlertDialog);

                builder.setPositiveButton("Ok", (dialogInterface, which) -> {
                    requestActivityPermission(activity, requestCode, dialogInterface, which);
                });


                builder.setTitle("Activity Permission");

                if (requestCode == 102) {
                    builder.setMessage(R.string.driving_mode_activity_permission_expl);
                }
                else if (requestCode == 103) {
                    builder.setMessage(R.string.cymemex_activity_permission_expl);
                }




                AlertDialog alertDialog = builder.create();
                alertDialog.show();


            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, requestCode);
            }
            granted = false;
        } else {
            granted = true;
        }
        return granted;
    }

    public static boolean checkBackgroundPermission(FragmentActivity fragmentActivity) {
        boolean granted;
        if (ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Set before any prompt, so it stays true while the system request is pending.
            backgroundPermissionPending = true;
            if (ActivityCompat.shouldShowRequestPermissionRationale(fragmentActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity, R.style.Theme_AlertDialog).setPositiveButton("Continue", (dialogInterface, which) -> {
                    requestBackgroundPermission(fragmentActivity, dialogInterface, which);
                });

                builder.
                        setOnCancelListener(dialogInterface -> {
                            clearBackgroundPermissionFlag(dialogInterface);
                        }).
                        setTitle("Background Location").
                        setMessage("Crowd Source requires \"all the time\" background permission to anonymously report sales you find based on your driving and walking activity.");




                AlertDialog alertDialog = builder.create();
                alertDialog.show();


            } else {
                ActivityCompat.requestPermissions(fragmentActivity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 104);
            }
            granted = false;
        } else {
            granted = true;
        }
        return granted;
    }

    /**
     * The rationale dialog appears only when new Random().nextInt() % 5 == 1. nextInt can be
     * negative, so the remainder ranges from -4 to 4, and this happens on about one call in ten.
     * Otherwise nothing is shown and false is returned.
     */
    public static boolean checkNotificationPermission(FragmentActivity fragmentActivity) {
        boolean granted;
        if (ContextCompat.checkSelfPermission(fragmentActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(fragmentActivity, Manifest.permission.POST_NOTIFICATIONS)) {
                if (new Random().nextInt() % 5 == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity, R.style.Theme_AlertDialog);
                    builder.setPositiveButton("Ok", (dialogInterface, which) -> {
                        requestNotificationPermission(fragmentActivity, dialogInterface, which);
                    });


                    builder.setTitle("Notification Permission");
                    builder.setMessage(R.string.notification_permission_expl);

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            } else {
                ActivityCompat.requestPermissions(fragmentActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 105);
            }
            granted = false;
        } else {
            granted = true;
        }
        return granted;
    }


    /**
     * 24 sales with the subscription access from SubscriptionManager, otherwise 8.
     */
    public static int maxListSize() {
        if (SubscriptionManager.has499Access()) {
            return 24;
        }
        return 8;
    }

    /**
     * One-way route: the last unfinished sale is the destination.
     */
    public static String directionsUrl(boolean optimizedRoute) {

        return buildDirectionsUrl(optimizedRoute, false);
    }

    /**
     * Takes unfinished sales of the selected day in list order. With no usable location, the first
     * sale becomes the origin and is removed from the buffer. Example, one-way, 5 unfinished
     * sales, location known: origin is the device, destination is sale 5, waypoints are sales 1–4.
     * Round trip: the destination is the origin and every buffered sale is a waypoint. Returns
     * null for nothing to route, and whatever was built (possibly "") if an exception occurs.
     */
    public static String buildDirectionsUrl(boolean optimizedRoute, boolean roundTrip) {
        String url = "";
        // Routes that are not optimized stay capped at 8 whatever the subscription.
        int maxSales = optimizedRoute ? MapState.maxListSize() : 8;

        int day = MapState.getInstance().getDay();

        List salesList = MapState.getInstance().getSalesForDay(day);
        List buffer = new ArrayList();
        try {

            Location location = MapState.getInstance().getLastLocation();
            MicroGeoPoint loc = MapState.getInstance().getManualLocation();


            int i;
            for (i = 0; i < salesList.size(); i++) {
                if (!((SaleListing) salesList.get(i)).data.markedDone) {
                    buffer.add((SaleListing) salesList.get(i));
                    if (buffer.size() >= maxSales) {
                        break;
                    }
                }
            }

            // Returns null when there are no unfinished sales.
            if (buffer.isEmpty()) return null;

            SaleListing destination;
            double originLatitude;
            double originLongitude;
            if (MapState.getInstance().needsLocation()) {
                // The first sale becomes the origin, so at least one more sale is needed as the
                // destination.
                if (buffer.size() < 2) return null;
                originLatitude = ((SaleListing) buffer.get(0)).getLocation().getLatMicro() / 1e6;
                originLongitude = ((SaleListing) buffer.get(0)).getLocation().getLngMicro() / 1e6;
                buffer.remove(0);
                maxSales--;
            } else if (loc == null || loc.getLatMicro() == 0) {
                originLatitude = location.getLatitude();
                originLongitude = location.getLongitude();
            } else {
                originLatitude = loc.getLatMicro() / 1e6;
                originLongitude = loc.getLngMicro() / 1e6;
            }
            // Records the chosen origin for readers of getOrigin.
            MapState.getInstance().setOrigin(new LatLng(originLatitude, originLongitude));


            double destinatinoLatitude;
            double destinationLongitude;


            destination = (SaleListing) buffer.get(buffer.size() - 1);
            if (buffer.size() > maxSales) {
                destination = (SaleListing) buffer.get(maxSales);
            }

            // One-way routes use every buffered sale except the last, which is the destination. A
            // single-sale trip therefore has 0 waypoints.
            int waypointsSize = roundTrip ? Math.min(buffer.size(), maxSales) : (buffer.size() <= maxSales ? buffer.size() - 1 : maxSales);
            if (!roundTrip) {
                destinatinoLatitude = destination.getLocation().getLatMicro() / 1e6;
                destinationLongitude = destination.getLocation().getLngMicro() / 1e6;
            } else {
                destinatinoLatitude = originLatitude;
                destinationLongitude = originLongitude;
            }

            DecimalFormat df = new DecimalFormat("#.###");
            // Only the origin is rounded up to three decimals: 37.42119 becomes 37.422 and
            // -122.0841 becomes -122.084. The destination and waypoints keep full precision.
            df.setRoundingMode(RoundingMode.CEILING);
            url = "https://maps.googleapis.com/maps/api/directions/json?origin=" + df.format(originLatitude) +
                    "," + df.format(originLongitude) + "&destination=" + destinatinoLatitude + "," + destinationLongitude;

            if (optimizedRoute || MapState.getInstance().isKeyEnabled()) {
                url = url + "&key=YOUR_MAPS_API_KEY";
            }

            // %7C is an encoded "|". Each waypoint is prefixed with it, so the first one follows
            // the optimize flag directly.
            String waypoints = "&waypoints=optimize:" + optimizedRoute;
            for (i = 0; i < waypointsSize; i++) {
                waypoints = waypoints + "%7C" + ((SaleListing) buffer.get(i)).location.getLatMicro() / 1e6 +
                        "," + ((SaleListing) buffer.get(i)).location.getLngMicro() / 1e6;
            }
            if (waypointsSize > 0) {
                url += waypoints;
            }
            return url;
        } catch (Exception e) {
            e.toString();

        }
        return url;
    }
}
