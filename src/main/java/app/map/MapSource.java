package app.map;

import com.google.android.gms.maps.model.Marker;

/**
 * What the map shows for a listing: its marker.
 */
public class MapSource {
    public final Marker marker;

    public MapSource(Marker marker) {
        this.marker = marker;
    }
}
