/*
 * Sending-side proxy for the fused location callback interface; it binds the descriptor but
 * defines no calls of its own.
 */
package app.collect;

import android.os.IBinder;

/**
 * Proxy for {@link FusedLocationCallback}.
 *
 */
public final class FusedLocationCallbackProxy extends AbstractBinderProxy implements FusedLocationCallback {

    FusedLocationCallbackProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }
}
