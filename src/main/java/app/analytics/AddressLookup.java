package app.analytics;

import android.location.Address;
import android.location.Geocoder;

import app.ui.MapState;

import com.telvono.utilities.GlobalAppClass;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Geocoding through the platform Geocoder.
 */
public class AddressLookup {
    private static MicroGeoPoint lastReversePoint;
    private static Address lastReverseAddress;

    /**
     * Reverse-geocodes the user's current location: the manual location, else the last fix, else
     * the saved location. A quick lookup reuses the previous result while the location is unchanged.
     */
    public static synchronized Address lookupAddress(boolean quick) throws IOException {
        MapState state = MapState.getInstance();
        MicroGeoPoint saved = state.getSavedLocation(GlobalAppClass.getAppContext());
        MicroGeoPoint point = state.resolveLocation(saved.getLatitude(), saved.getLongitude());
        if (quick && lastReverseAddress != null && lastReversePoint.getLatMicro() == point.getLatMicro()
                && lastReversePoint.getLngMicro() == point.getLngMicro()) {
            return lastReverseAddress;
        }
        List<Address> found = new Geocoder(GlobalAppClass.getAppContext(), Locale.US)
                .getFromLocation(point.getLatitude(), point.getLongitude(), 1);
        if (found == null || found.isEmpty()) {
            return null;
        }
        lastReversePoint = point;
        lastReverseAddress = found.get(0);
        return lastReverseAddress;
    }
}
