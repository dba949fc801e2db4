package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Google Maps SDK's Polyline. */
public final class Polyline {
    private final Runnable onChange;
    private final java.util.function.Consumer<Polyline> onRemove;
    private List<LatLng> points;
    private int color;
    private float width;

    public Polyline(PolylineOptions options, Runnable onChange, java.util.function.Consumer<Polyline> onRemove) {
        this.onChange = onChange;
        this.onRemove = onRemove;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
    }

    /**
     * Gives the live list rather than the SDK's snapshot, and edits to it trigger no redraw.
     */
    public List<LatLng> getPoints() { return points; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; onChange.run(); }
    public float getWidth() { return width; }
    public void remove() { onRemove.accept(this); }
}
