/*
 * Parses a directions JSON response into a drawable route. The static parser takes the first
 * route's encoded overview polyline and walks every step of every leg, summing distance and
 * duration. It writes those totals into the shared MapState as a radius in miles and an offset in
 * whole minutes. The constructor decodes the returned polyline into micro-degree points, which
 * toPolylineOptions turns into map coordinates.
 */
package app.ui;

import app.analytics.MicroGeoPoint;
import app.analytics.TextUtil;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DirectionsParser {
  private ArrayList points;
  private int lineColor = Color.BLUE;

  public DirectionsParser(String directionsJson, String color) {
    // Only the exact strings "red" and "purple" change the color; any other value keeps blue, and
    // a null color throws before parsing starts.
    if (color.compareTo("red")==0) {
      lineColor = Color.RED;
    } else if (color.compareTo("purple")==0) {
      lineColor = Color.MAGENTA;
    }
    String points = parseRouteJson(directionsJson);
    this.points = TextUtil.decodePolyline(points);
  }

  public static String  parseRouteJson(String jsondata){
    String points = null;
    try {
      JSONObject jObject = (JSONObject) new JSONTokener(jsondata).nextValue();
      // A status other than OK, or any JSONException, leaves points null and leaves MapState
      // untouched.
      if (jObject.getString("status").equals("OK")) {
        JSONArray jRoutes = jObject.getJSONArray("routes");
        // use the first route
        JSONObject jRoute = jRoutes.getJSONObject(0);
        JSONObject overview = jRoute.getJSONObject("overview_polyline");
        points = overview.getString("points");

        JSONArray legs = jRoute.getJSONArray("legs");
        if (legs.length() > 0) {
          float distance = 0;
          float duration = 0;
          for(int leg = 0; leg<legs.length(); leg++) {
            JSONArray jSteps = legs.getJSONObject(leg).getJSONArray("steps");
            for (int i = 0; i < jSteps.length(); i++) {
              JSONObject step = jSteps.getJSONObject(i);
              distance += step.getJSONObject("distance").getInt("value");
              duration += step.getJSONObject("duration").getInt("value");
            }
          }
          // meters to miles, seconds to minutes
          float distance_mi = distance * 0.0006213712f;
          float duration_min = duration;
          // Whole minutes are kept, because the cast below truncates; for example, 150 summed
          // seconds become 2.5 and then an offset of 2.
          if (duration_min != 0) {
            duration_min = duration_min / 60.0f;
          }
          MapState.getInstance().setRadius(distance_mi);
          MapState.getInstance().setOffset((int) duration_min);

        }

      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return points;
  }

  public PolylineOptions toPolylineOptions() {
    final ArrayList<MicroGeoPoint> microGeoPoints = points;
    final PolylineOptions polylineOptions = new PolylineOptions();
    for (MicroGeoPoint p : microGeoPoints) {
      // Points hold integer millionths of a degree, so 37774900 becomes 37.7749.
      polylineOptions.add(new LatLng(p.getLatMicro() / 1E06, p.getLngMicro() / 1E06));
    }
    return polylineOptions;
  }
}
