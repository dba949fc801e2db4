package com.google.android.gms.location;

/** Stand-in for Google Play services' LocationAvailability: whether any provider can give fixes. */
public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
