package com.google.android.gms.maps.model;

/** Stand-in for the Google Maps SDK's Marker: keeps what the app sets and asks its map to redraw. */
public final class Marker {
    private final Runnable onChange;
    private final java.util.function.Consumer<Marker> onRemove;
    private final String id;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float zIndex;
    private float alpha;
    private boolean visible;
    private final boolean draggable;
    private boolean infoWindowShown;
    private Object tag;

    public Marker(String id, MarkerOptions options, Runnable onChange, java.util.function.Consumer<Marker> onRemove) {
        this.id = id;
        this.onChange = onChange;
        this.onRemove = onRemove;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        zIndex = options.zIndex;
        alpha = options.alpha;
        visible = options.visible;
        draggable = options.draggable;
    }

    public String getId() { return id; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; onChange.run(); }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; onChange.run(); }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; onChange.run(); }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; onChange.run(); }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; onChange.run(); }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; onChange.run(); }
    public boolean isVisible() { return visible; }
    public boolean isDraggable() { return draggable; }
    public void setVisible(boolean visible) { this.visible = visible; onChange.run(); }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public boolean isInfoWindowShown() { return infoWindowShown; }
    /**
     * Other markers' info windows stay open here, while the SDK shows only one at a time.
     */
    public void showInfoWindow() { infoWindowShown = true; onChange.run(); }
    public void hideInfoWindow() { infoWindowShown = false; onChange.run(); }
    public void remove() { onRemove.accept(this); }
}
