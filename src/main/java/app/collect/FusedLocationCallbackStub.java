/*
 * Receiving side of the fused location callback. Transaction code 1 carries a StatusResult that is
 * passed to notifyStatus, and code 2 calls onFinished. Any other code returns false, so Binder
 * reports it as unhandled.
 */
package app.collect;

import android.os.Parcel;

/**
 * Stub for {@link FusedLocationCallback}.
 *
 */
public abstract class FusedLocationCallbackStub extends AbstractBinderStub implements FusedLocationCallback {

    public FusedLocationCallbackStub() {
        super("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel body, Parcel reply, int flags) {
        switch (code) {
            case 1:
                StatusResult statusResult = (StatusResult) ParcelHelper.readParcelable(body, StatusResult.CREATOR);
                ParcelHelper.enforceNoDataAvail(body);
                notifyStatus(statusResult);
                return true;
            case 2:
                onFinished();
                return true;
        }
        return false;
    }
}
