package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps SDK's Circle. */
public final class Circle {
    private final java.util.function.Consumer<Circle> onRemove;
    final CircleOptions options;

    /**
     * The options object is shared, so later edits to it change this circle; the SDK copies them.
     */
    public Circle(CircleOptions options, java.util.function.Consumer<Circle> onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public LatLng getCenter() { return options.center; }
    public double getRadius() { return options.radius; }
    public int getFillColor() { return options.fillColor; }
    public int getStrokeColor() { return options.strokeColor; }
    public void remove() { onRemove.accept(this); }
}
