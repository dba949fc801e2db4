/*
 * Receives binder transactions for a camera-idle listener and hands transaction code 1 to
 * onCameraIdle, which a subclass supplies.
 */
package app.maps.internal;

import android.os.Parcel;

import maps.delegate.DelegateStubBase;

public abstract class CameraIdleListenerStub extends DelegateStubBase implements CameraIdleListener {
    public CameraIdleListenerStub() {
        super("com.google.android.gms.maps.internal.IOnCameraIdleListener");
    }

    @Override
    protected final boolean dispatchTransaction(int transactionCode, Parcel in, Parcel out, int flags) {
        // Codes other than 1 are reported as unhandled by returning false; a handled call writes a
        // no-exception marker into the reply.
        if (transactionCode != 1) {
            return false;
        }
        this.onCameraIdle();
        out.writeNoException();
        return true;
    }
}
