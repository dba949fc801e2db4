/*
 * Notifier carrying one LocationAvailability value. When the holder delivers it, the listener is
 * cast to LocationCallback and given that value. The stub passed to the constructor is not kept.
 */
package app.collect;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;

import z5.LocationCallback;

final class LocationAvailabilityNotifier implements ListenerHolder.Notifier {
    final LocationAvailability locationAvailability;

    LocationAvailabilityNotifier(LocationCallbackStub locationCallbackStub, LocationAvailability locationAvailability) {
        this.locationAvailability = locationAvailability;
    }

    /**
     * A listener that is not a LocationCallback throws ClassCastException here.
     */
    @Override
    public final void notifyListener(Object obj) {
        ((LocationCallback) obj).onLocationAvailability(this.locationAvailability);
    }

    @Override
    public final void onNotifyListenerFailed() {
    }
}
