/*
 * Base for service-side Binder stubs. Binder calls onTransact, which checks the interface token on
 * user-range codes and then hands the call to the subclass's dispatchTransaction. The return value
 * of dispatchTransaction tells Binder whether the code was handled.
 */
package app.collect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for Binder stub implementations.
 *
 */
public abstract class AbstractBinderStub extends Binder implements IInterface {

    protected AbstractBinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected abstract boolean dispatchTransaction(int code, Parcel incoming, Parcel outgoing, int flags);

    @Override
    public final boolean onTransact(int code, Parcel incoming, Parcel outgoing, int flags) throws RemoteException {
        // Codes above the user range are offered to Binder's own handling first.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, incoming, outgoing, flags)) {
                return true;
            }
        } else {
            // Rejects requests whose leading token differs from this stub's descriptor. The proxy
            // side writes that token with writeInterfaceToken.
            incoming.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(code, incoming, outgoing, flags);
    }
}
