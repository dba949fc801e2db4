/*
 * Parcelable request sent to the location service. It holds a type number, up to two callback
 * binders, an optional PendingIntent and a tag. Each of the two factories fills only the fields
 * its case needs. writeToParcel writes every field in SafeParcelWriter's id-tagged format.
 */
package app.collect;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import x4.AbstractSafeParcelable;
import x4.SafeParcelWriter;
import z5.LocationListenerStub;

public final class LocationUpdateRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LocationUpdateRequest> CREATOR;
    /**
     * Set to 2 by forCallback and 4 by forBinder.
     */
    private final int requestType;
    private final IBinder callbackBinder;
    private final IBinder listenerBinder;
    private final PendingIntent pendingIntent;
    private final String tag;

    static {
        CREATOR = new LocationUpdateRequestCreator();
    }

    LocationUpdateRequest(int requestType, IBinder callbackBinder, IBinder listenerBinder, PendingIntent pendingIntent, String tag) {
        super();
        this.requestType = requestType;
        this.callbackBinder = callbackBinder;
        this.listenerBinder = listenerBinder;
        this.pendingIntent = pendingIntent;
        this.tag = tag;
    }

    public static LocationUpdateRequest forCallback(IInterface callback, LocationListenerStub listener, String tag) {
        IBinder callbackBinder;

        if (callback != null) {
            // Works only when callback is itself an IBinder, such as a Binder stub; any other
            // IInterface throws ClassCastException here.
            callbackBinder = (IBinder) callback;
        } else {
            callbackBinder = null;
        }
        // Type 2 with no PendingIntent. The listener is likewise cast to IBinder.
        return new LocationUpdateRequest(2, callbackBinder, (IBinder) listener, null, tag);
    }

    public static LocationUpdateRequest forBinder(LocationStatusCallback binder) {
        // Type 4 carrying only the listener binder; the callback, intent and tag stay null.
        return new LocationUpdateRequest(4, null, (IBinder) binder, null, null);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.requestType);
        // With the last argument false, a null value is left out of the parcel rather than written
        // as null.
        SafeParcelWriter.writeIBinder(parcel, 2, this.callbackBinder, false);
        SafeParcelWriter.writeIBinder(parcel, 3, this.listenerBinder, false);
        SafeParcelWriter.writeParcelable(parcel, 4, this.pendingIntent, i, false);
        // Field ids jump from 4 to 6; id 5 is never written.
        SafeParcelWriter.writeString(parcel, 6, this.tag, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
