/*
 * Binder callback that receives location results, availability changes and disconnection from the
 * service. It forwards each one, wrapped in a notifier, through the holder kept by its
 * ListenerSource. Every method reads that holder from the source, so withResultHolder must
 * register one before any callback arrives or release is called.
 */
package app.collect;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import z5.LocationCallbackBinder;

final class LocationCallbackStub extends LocationCallbackBinder {
    private final ListenerSource source;

    LocationCallbackStub(ListenerSource listenerSource) {
        this.source = listenerSource;
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        this.source.getResultHolder().notifyListener(new LocationResultNotifier(this, locationResult));
    }

    /**
     * Returns this so that holder registration can be chained where the stub is created.
     */
    final LocationCallbackStub withResultHolder(ListenerHolder resultHolder) {
        this.source.registerHolder(resultHolder);
        return this;
    }

    @Override
    public final void onLocationAvailability(LocationAvailability locationAvailability) {
        this.source.getResultHolder().notifyListener(new LocationAvailabilityNotifier(this, locationAvailability));
    }

    @Override
    public final void onDisconnected() {
        this.source.getResultHolder().notifyListener(new ConnectionNotifier(this));
    }

    final void release() {
        // Clears the holder currently registered with the source.
        this.source.getResultHolder().clear();
    }

    final ListenerSource getSource() {
        return this.source;
    }
}
