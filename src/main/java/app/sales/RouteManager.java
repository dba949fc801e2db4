/*
 * Holds the ordered stops of one day's route and persists them to the private "route"
 * SharedPreferences file as a JSON array keyed by the day index. getSalesForDay loads a day's list
 * when the day changes and sets the age cutoff, so it needs to run before the add, remove and
 * update calls that save that day's entry. Until that first call, dayKey is -1 and the cutoff is
 * 0. A sale is matched to a stop by location nearness, not by identity.
 */
package app.sales;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvono.utilities.GlobalAppClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.MicroGeoPoint;
import app.ui.Note;
import app.ui.SaleListing;

public class RouteManager {
    /**
     * Raw list of RouteStop objects; its order is the route order that getSalesForDay reports
     * through syncState.
     */
    List stops = new ArrayList<RouteStop>();
    int dayKey = -1;
    /**
     * Seconds since the epoch; stops with a timestamp at or below it are dropped when loading or
     * saving.
     */
    long cutoffSeconds = 0;

    private void saveToPrefs() {
        JSONArray routeJson = new JSONArray();
        for (int i=0; i<stops.size(); i++) {
            if (((RouteStop)stops.get(i)).saleData.timestamp<=cutoffSeconds) {
                continue;
            }
            JSONObject stopJson = new JSONObject();
            try {
                stopJson.put("lat", ((RouteStop)stops.get(i)).lat);
                stopJson.put("lng", ((RouteStop)stops.get(i)).lng);
                stopJson.put("saledata", ((RouteStop)stops.get(i)).saleData.toJson());
                routeJson.put(stopJson);
            } catch (JSONException e) {
            }
        }
        SharedPreferences.Editor editor = GlobalAppClass.getAppContext()
                .getSharedPreferences("route", Context.MODE_PRIVATE)
                .edit();
        // The whole day's array replaces the stored string, so removed or expired stops also
        // vanish from storage.
        editor.putString(String.valueOf(dayKey), routeJson.toString());
        editor.apply();
    }

    public boolean addSale(SaleListing sale) {
        // Duplicates are found by location: a sale near an existing stop is refused.
        if (indexOfSale(sale)!=-1) return false;
        if (sale.data.timestamp < cutoffSeconds) return false;
        // The upper limit is one week ahead in seconds; with now at 1,000,000 s, the limit is
        // 1,604,800 s.
        int latestSeconds = (int)(System.currentTimeMillis()/1000) + 7*24*3600;
        if (sale.data.timestamp > latestSeconds) return false;
        RouteStop routeStop = new RouteStop(sale.getLocation().getLatMicro() / 1000000.0,
                sale.getLocation().getLngMicro() / 1000000.0, sale.data);
        stops.add(routeStop);
        saveToPrefs();
        return true;
    }

    public boolean markNear(double latitude, double longitude) {
        boolean changed = false;
        for (int i=0; i< stops.size(); i++) {
            boolean bThisChanged = ((RouteStop)stops.get(i)).claimIfNear(latitude, longitude);
            if (bThisChanged) changed=true;
        }
        return changed;
    }

    public int indexOfSale(SaleListing sale) {
        for (int i=0; i<stops.size(); i++) {
            MicroGeoPoint stopPoint = ((RouteStop)stops.get(i)).getLatLng();
            if (sale.getLocation().isNear(stopPoint)) return i;
        }
        return -1;
    }

    public List getSalesForDay(int dayIndex) {
        new StringBuilder().append("getSalesForDay ").append(dayIndex);
        // Two days back, in seconds: with now at 1,000,000,000 ms, the cutoff is (1,000,000,000 -
        // 172,800,000) / 1000 = 827,200.
        cutoffSeconds = ( (System.currentTimeMillis()) - TimeUnit.DAYS .toMillis(2)) / 1000;
        // The in-memory list is reused while the day stays the same; only a new day reloads from
        // storage, and a missing entry reads as an empty array.
        if (dayIndex!=dayKey) {
            dayKey = dayIndex;
            stops = new ArrayList<RouteStop>();
            Context context = GlobalAppClass.getAppContext();
            SharedPreferences prefs = context.getSharedPreferences("route", Context.MODE_PRIVATE);
            String routeString = prefs.getString(String.valueOf(dayIndex), "[]");
            try {
                JSONArray routeJson = new JSONArray(routeString);
                for (int i=0; i<routeJson.length(); i++) {
                    JSONObject stopJson = routeJson.getJSONObject(i);
                    double lat = stopJson.getDouble("lat");
                    double lng = stopJson.getDouble("lng");
                    String saledata = stopJson.getString("saledata");
                    Note data = new Note(saledata);
                    if (data.timestamp <= cutoffSeconds) continue;
                    RouteStop routeStop = new RouteStop(lat, lng, data);
                    stops.add(routeStop);
                }
            } catch (JSONException e) {
                new StringBuilder().append("failure reading route for day ").append(dayIndex);
            }
        }
        List salesList = new ArrayList();
        for (int i=0; i< stops.size(); i++) {
            SaleListing sale = ((RouteStop)stops.get(i)).sale;
            SaleListing fullSale = MarkerDatabase.getInstance().findByLocation(sale, dayIndex);
            // syncState carries the stop's position in the route.
            fullSale.data.syncState = i;
            salesList.add(fullSale);
        }
        return salesList;
    }

    public boolean removeSale(SaleListing sale) {
        boolean changed = false;
        for (int i=0; i<stops.size(); i++) {
            MicroGeoPoint stopPoint = ((RouteStop)stops.get(i)).getLatLng();
            if (sale.getLocation().isNear(stopPoint)) {
                // Stepping i back re-checks the element that shifted into the removed slot, so
                // every nearby stop is removed.
                stops.remove(i--);
                sale.data.syncState = -1;
                changed = true;
            }
        }
        // Saves even when nothing was removed.
        saveToPrefs();
        return changed;
    }

    public void setSales(List salesList) {
        // Clearing first and re-adding through addSale applies the same duplicate and time-window
        // checks. Each accepted sale triggers a save, and an empty list saves nothing, leaving the
        // stored day as it was.
        stops = new ArrayList<RouteStop>();
        Iterator iterator = salesList.iterator();
        while (iterator.hasNext()) {
            SaleListing sale = (SaleListing) iterator.next();
            addSale(sale);
        }
    }

    public boolean updateSale(SaleListing sale) {
        int index = indexOfSale(sale);
        if (index>=0) {
            // Micro-degrees divided by 1,000,000, so 47,606,209 becomes 47.606209; only the first
            // matching stop is replaced.
            RouteStop stop = new RouteStop(sale.getLocation().getLatMicro()/1000000.0, sale.getLocation().getLngMicro()/1000000.0, sale.data);
            stops.set(index, stop);
            saveToPrefs();
            return true;
        }
        return false;
    }
}
