package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider: hands on to the platform
 * LocationManager, taking the newest last-known fix of its providers. Location updates are asked
 * from every enabled provider (the passive one only for PRIORITY_PASSIVE), each fix handed to the
 * callback as a LocationResult; callbacks are kept per callback object, as the host keeps them, so
 * any client instance removes them.
 */
public class FusedLocationProviderClient {
    private static final Map<LocationCallback, List<LocationListener>> UPDATES = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation() {
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location fix = locationManager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(best);
    }

    @SuppressLint("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // A callback registered again replaces its earlier request.
        removeLocationUpdates(callback);
        List<LocationListener> listeners = new ArrayList<>();
        try {
            for (String provider : locationManager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider) != (request.getPriority() == Priority.PRIORITY_PASSIVE)) {
                    continue;
                }
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                    }
                };
                locationManager.requestLocationUpdates(provider, request.getIntervalMillis(), 0f, listener, looper);
                listeners.add(listener);
            }
        } catch (SecurityException e) {
            for (LocationListener listener : listeners) {
                locationManager.removeUpdates(listener);
            }
            return Tasks.forException(e);
        }
        synchronized (UPDATES) {
            UPDATES.put(callback, listeners);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> listeners;
        synchronized (UPDATES) {
            listeners = UPDATES.remove(callback);
        }
        if (listeners != null) {
            for (LocationListener listener : listeners) {
                locationManager.removeUpdates(listener);
            }
        }
        return Tasks.forResult(null);
    }
}
