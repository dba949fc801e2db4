/*
 * Notifier carrying one LocationResult. When the holder delivers it, the listener is cast to
 * LocationCallback and receives the result; a listener of another type throws ClassCastException.
 * The stub passed to the constructor is not kept.
 */
package app.collect;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationResult;

import z5.LocationCallback;

final class LocationResultNotifier implements ListenerHolder.Notifier {
    final LocationResult locationResult;

    LocationResultNotifier(LocationCallbackStub locationCallbackStub, LocationResult locationResult) {
        this.locationResult = locationResult;
    }

    @Override
    public final void notifyListener(Object obj) {
        ((LocationCallback) obj).onLocationResult(this.locationResult);
    }

    @Override
    public final void onNotifyListenerFailed() {
    }
}
