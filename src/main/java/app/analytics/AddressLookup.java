package app.analytics;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import app.ui.MapState;

import com.telvono.utilities.GlobalAppClass;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Geocoding through the platform Geocoder.
 */
public class AddressLookup {
    private static MicroGeoPoint lastReversePoint;
    private static Address lastReverseAddress;
    /** The query of the last forward lookup; callers compare it to reuse their cached result. */
    public static String lastLookupAddress;
    /** One geocoder for the process (tests reach its ShadowGeocoder through this field). */
    private static Geocoder geocoder;
    private static final Map<String, String> STATE_CODES = new HashMap<>();
    static {
        String[] states = {"Alabama", "AL", "Alaska", "AK", "Arizona", "AZ", "Arkansas", "AR", "California", "CA",
                "Colorado", "CO", "Connecticut", "CT", "Delaware", "DE", "District of Columbia", "DC", "Florida", "FL",
                "Georgia", "GA", "Hawaii", "HI", "Idaho", "ID", "Illinois", "IL", "Indiana", "IN", "Iowa", "IA",
                "Kansas", "KS", "Kentucky", "KY", "Louisiana", "LA", "Maine", "ME", "Maryland", "MD",
                "Massachusetts", "MA", "Michigan", "MI", "Minnesota", "MN", "Mississippi", "MS", "Missouri", "MO",
                "Montana", "MT", "Nebraska", "NE", "Nevada", "NV", "New Hampshire", "NH", "New Jersey", "NJ",
                "New Mexico", "NM", "New York", "NY", "North Carolina", "NC", "North Dakota", "ND", "Ohio", "OH",
                "Oklahoma", "OK", "Oregon", "OR", "Pennsylvania", "PA", "Rhode Island", "RI", "South Carolina", "SC",
                "South Dakota", "SD", "Tennessee", "TN", "Texas", "TX", "Utah", "UT", "Vermont", "VT",
                "Virginia", "VA", "Washington", "WA", "West Virginia", "WV", "Wisconsin", "WI", "Wyoming", "WY",
                "Puerto Rico", "PR", "Guam", "GU", "U.S. Virgin Islands", "VI", "American Samoa", "AS",
                "Northern Mariana Islands", "MP"};
        for (int i = 0; i < states.length; i += 2) {
            STATE_CODES.put(states[i].toLowerCase(Locale.US), states[i + 1]);
        }
    }

    private static synchronized Geocoder geocoder() {
        if (geocoder == null) {
            geocoder = new Geocoder(GlobalAppClass.getAppContext(), Locale.US);
        }
        return geocoder;
    }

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
        List<Address> found = geocoder().getFromLocation(point.getLatitude(), point.getLongitude(), 1);
        if (found == null || found.isEmpty()) {
            return null;
        }
        lastReversePoint = point;
        lastReverseAddress = found.get(0);
        return lastReverseAddress;
    }

    /**
     * Forward-geocodes the query and returns the best match, or null when nothing is found or the
     * geocoder fails. Records the query in lastLookupAddress.
     */
    public static synchronized Address lookupAddress(String query) {
        lastLookupAddress = query;
        try {
            List<Address> found;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The listener form (API 33+); the blocking form is deprecated there.
                CountDownLatch done = new CountDownLatch(1);
                Object[] result = new Object[2];
                geocoder().getFromLocationName(query, 1, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        result[0] = addresses;
                        done.countDown();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        result[1] = errorMessage;
                        done.countDown();
                    }
                });
                if (!done.await(30, TimeUnit.SECONDS) || result[1] != null) {
                    return null;
                }
                found = (List<Address>) result[0];
            } else {
                found = geocoder().getFromLocationName(query, 1);
            }
            if (found == null || found.isEmpty()) {
                return null;
            }
            return found.get(0);
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Reverse-geocodes a point; throws when the geocoder fails and returns null when it finds
     * nothing.
     */
    public static Address lookup(double lat, double lng) throws IOException {
        List<Address> found = geocoder().getFromLocation(lat, lng, 1);
        if (found == null || found.isEmpty()) {
            return null;
        }
        return found.get(0);
    }

    /**
     * US state or territory name to its postal code ("California" gives "CA"). Anything else,
     * such as a code already, comes back unchanged.
     */
    public static String toStateCode(String adminArea) {
        if (adminArea == null) {
            return null;
        }
        String code = STATE_CODES.get(adminArea.trim().toLowerCase(Locale.US));
        return code != null ? code : adminArea;
    }
}
