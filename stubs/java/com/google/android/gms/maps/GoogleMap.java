package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's GoogleMap (a renderer that is not rebuilt here). It keeps the
 * markers, lines, circles and camera the app sets, calls the app's listeners, and has its MapFragment's
 * view draw them as plain shapes.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    private int mapType = MAP_TYPE_NORMAL;
    private int nextId;
    View view;
    OnMarkerClickListener markerClickListener;
    OnInfoWindowClickListener infoWindowClickListener;
    OnMarkerDragListener markerDragListener;

    void redraw() {
        if (view != null) view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextId++, options, this::redraw, m -> { markers.remove(m); redraw(); });
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, this::redraw, p -> { polylines.remove(p); redraw(); });
        polylines.add(line);
        redraw();
        return line;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, c -> { circles.remove(c); redraw(); });
        circles.add(circle);
        redraw();
        return circle;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        redraw();
    }

    /** The markers on the map now, in the order they were added. */
    public List<Marker> getMarkers() {
        // The SDK's GoogleMap has no such method for listing its markers.
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            target = update.bounds.getCenter();
            double span = Math.max(update.bounds.northeast.latitude - update.bounds.southwest.latitude,
                    update.bounds.northeast.longitude - update.bounds.southwest.longitude);
            // Zoom comes from the span in degrees alone, clamped to 2..18, while the SDK fits the
            // bounds to the view's size.
            zoom = (float) Math.max(2, Math.min(18, Math.log(360 / Math.max(span, 1e-6)) / Math.log(2)));
        } else {
            if (update.target != null) target = update.target;
            if (update.zoom >= 0) zoom = update.zoom;
        }
        redraw();
    }

    /**
     * Jumps at once with no animation, unlike the SDK.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void setMapType(int type) { mapType = type; redraw(); }
    public int getMapType() { return mapType; }
    public void setTrafficEnabled(boolean enabled) { }   // no traffic layer is drawn here

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { markerDragListener = listener; }

    /** What a tap on the marker does: the app's listener first, else the marker's info window. */
    public void clickMarker(Marker marker) {
        // When there is no listener or it returns false, only the info window opens here; the SDK
        // also centres the camera on the marker.
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    /** What a tap on the marker's info window does. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }
}
