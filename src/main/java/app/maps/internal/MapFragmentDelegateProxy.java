/*
 * Client-side proxy that turns map-fragment lifecycle and map calls into binder transactions, one
 * fixed numeric code per method. Each call takes a fresh request parcel from newRequestParcel and
 * writes its arguments in a set order, which must match the order the remote side reads them.
 * Calls with no result go through transactVoid. createView and saveState go through
 * transactForResult, read their answer from the reply parcel and then recycle it.
 */
package app.maps.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

import maps.delegate.ParcelUtils;
import maps.delegate.ProxyBase;
import wrappers.ObjectWrapper;

public final class MapFragmentDelegateProxy extends ProxyBase implements MapFragmentDelegate {
    /**
     * Package-private, so only code in this package builds the proxy around a binder; the
     * descriptor string names the remote interface.
     */
    MapFragmentDelegateProxy(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IMapFragmentDelegate");
    }

    @Override
    public final ObjectWrapper createView(ObjectWrapper inflater, ObjectWrapper container, Bundle bundle) throws RemoteException {
        Parcel data = newRequestParcel();
        ParcelUtils.writeInterface(data, inflater);
        ParcelUtils.writeInterface(data, container);
        ParcelUtils.writeParcelable(data, bundle);
        // Code 4 returns a binder in the reply, which is wrapped back into an ObjectWrapper for
        // the view.
        Parcel reply = transactForResult(4, data);
        ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(reply.readStrongBinder());
        // The reply is recycled only after the binder has been read from it; reading after
        // recycling would use a returned parcel.
        reply.recycle();
        return wrapper;
    }

    @Override
    public final void onStart() throws RemoteException {
        transactVoid(7, newRequestParcel());
    }

    @Override
    public final void onCreate(Bundle bundle) throws RemoteException {
        Parcel data = newRequestParcel();
        ParcelUtils.writeParcelable(data, bundle);
        transactVoid(3, data);
    }

    @Override
    public final void saveState(Bundle bundle) throws RemoteException {
        Parcel data = newRequestParcel();
        ParcelUtils.writeParcelable(data, bundle);
        Parcel reply = transactForResult(10, data);
        // A nonzero int marks that a bundle follows, and the caller's bundle is filled in place
        // from the reply. On zero the bundle is left as it was.
        if (reply.readInt() != 0) {
            bundle.readFromParcel(reply);
        }
        reply.recycle();
    }

    @Override
    public final void onStop() throws RemoteException {
        transactVoid(15, newRequestParcel());
    }

    @Override
    public final void getMapAsync(MapReadyCallback mapReadyCallback) throws RemoteException {
        Parcel data = newRequestParcel();
        ParcelUtils.writeInterface(data, mapReadyCallback);
        transactVoid(12, data);
    }

    @Override
    public final void initialize(ObjectWrapper inflater, GoogleMapOptions options, Bundle bundle) throws RemoteException {
        Parcel data = newRequestParcel();
        ParcelUtils.writeInterface(data, inflater);
        ParcelUtils.writeParcelable(data, options);
        ParcelUtils.writeParcelable(data, bundle);
        transactVoid(2, data);
    }

    @Override
    public final void onDestroy() throws RemoteException {
        transactVoid(8, newRequestParcel());
    }

    @Override
    public final void onLowMemory() throws RemoteException {
        transactVoid(9, newRequestParcel());
    }

    @Override
    public final void onPause() throws RemoteException {
        transactVoid(6, newRequestParcel());
    }

    @Override
    public final void onResume() throws RemoteException {
        transactVoid(5, newRequestParcel());
    }

    @Override
    public final void onExit() throws RemoteException {
        transactVoid(16, newRequestParcel());
    }
}
