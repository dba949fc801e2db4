/*
 * Declares a binder callback that receives a status together with a location; its Stub registers
 * an interface descriptor and unpacks each incoming transaction into one onLocationResult call.
 */
package app.collect;

import android.location.Location;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.api.Status;

/**
 * Binder callback that delivers a status with the location it came with.
 */
public interface LocationStatusCallback extends IInterface {
    void onLocationResult(Status status, Location location);

    abstract class Stub extends AbstractBinderStub implements LocationStatusCallback {
        protected Stub() {
            super("com.google.android.gms.location.internal.ILocationStatusCallback");
        }

        @Override
        protected final boolean dispatchTransaction(int code, Parcel body, Parcel reply, int flags) {
            // Only transaction 1 is decoded; any other code returns false without reading the
            // parcel.
            if (code != 1) {
                return false;
            }
            // Status is read before Location, matching the order in which the sender wrote them.
            Status status = (Status) ParcelHelper.readParcelable(body, Status.CREATOR);
            Location location = (Location) ParcelHelper.readParcelable(body, Location.CREATOR);
            ParcelHelper.enforceNoDataAvail(body);
            onLocationResult(status, location);
            return true;
        }
    }
}
