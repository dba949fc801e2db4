/*
 * Base for client-side Binder proxies. A subclass builds a request with obtainParcelWithToken and
 * fills it. It then sends the request with transactVoid when it needs no reply data, or with
 * transactForResult when it reads the reply. Both send helpers recycle the request parcel
 * themselves and rethrow RemoteException unchecked, so proxy methods need not declare it.
 */
package app.collect;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for Binder proxy implementations.
 *
 */
public abstract class AbstractBinderProxy implements IInterface {

    private final IBinder binder;
    /**
     * Written at the head of every request so that the receiving stub's enforceInterface check
     * accepts it.
     */
    private final String interfaceDescriptor;

    protected AbstractBinderProxy(IBinder binder, String interfaceDescriptor) {
        this.binder = binder;
        this.interfaceDescriptor = interfaceDescriptor;
    }

    /**
     * The caller owns the returned reply and must recycle it after reading. If the transaction or
     * readException throws a runtime error, the reply is recycled here before the error is
     * rethrown.
     */
    protected final Parcel transactForResult(int transactionId, Parcel body) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                binder.transact(transactionId, body, reply, 0);
                // Rethrows any exception the remote side wrote into the reply, before the caller
                // reads the reply payload.
                reply.readException();
            } catch (RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                body.recycle();
            }
            return reply;
        } catch (RemoteException e) {
            throw rethrow(e);
        }
    }

    protected final void transactVoid(int transactionId, Parcel body) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                binder.transact(transactionId, body, reply, 0);
                reply.readException();
            } finally {
                body.recycle();
                reply.recycle();
            }
        } catch (RemoteException e) {
            throw rethrow(e);
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel obtainParcelWithToken() {
        Parcel out = Parcel.obtain();
        out.writeInterfaceToken(interfaceDescriptor);
        return out;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original checked exception propagates unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
