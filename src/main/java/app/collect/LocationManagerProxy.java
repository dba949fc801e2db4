/*
 * Client proxy to the location manager service. Each method writes the interface token, then its
 * arguments in a fixed order, and sends one transaction code through AbstractBinderProxy. All
 * methods except getLastLocation use transactVoid and ignore the reply data; their outcomes arrive
 * later through the callback binders written into the request. Each method's argument order and
 * code must match what the service reads, because the parcel carries no field names.
 */
package app.collect;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.location.LocationRequest;

import v4.IStatusCallback;
import z5.ActivityTransitionRequest;
import z5.LocationQuery;

public final class LocationManagerProxy extends AbstractBinderProxy implements GoogleLocationManagerService {
    LocationManagerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
    }

    /**
     * Writes the update request and then the status callback binder under code 89. The callback
     * receives the outcome.
     */
    @Override
    public final void sendLocationUpdateRequest(LocationUpdateRequest locationUpdateRequest, IStatusCallback locationReceiver) {
        Parcel obtainParcelWithToken;
        obtainParcelWithToken = obtainParcelWithToken();
        ParcelHelper.writeParcelable(obtainParcelWithToken, locationUpdateRequest);
        ParcelHelper.writeStrongBinder(obtainParcelWithToken, locationReceiver);
        // transactVoid recycles the request parcel, so the parcel must not be touched after this
        // call.
        transactVoid(89, obtainParcelWithToken);
    }

    /**
     * Writes the request, then the intent, then the callback binder, under code 72. This is the
     * call ActivityTransitionRequestRunner makes.
     */
    @Override
    public final void requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent intent, IStatusCallback listener) {
        Parcel obtainParcelWithToken;
        obtainParcelWithToken = obtainParcelWithToken();
        ParcelHelper.writeParcelable(obtainParcelWithToken, request);
        ParcelHelper.writeParcelable(obtainParcelWithToken, intent);
        ParcelHelper.writeStrongBinder(obtainParcelWithToken, listener);
        transactVoid(72, obtainParcelWithToken);
    }

    /**
     * Writes the query and then the callback binder under code 82.
     */
    @Override
    public final void registerLocationListener(LocationQuery listener, LocationStatusCallback callback) {
        Parcel obtainParcelWithToken;
        obtainParcelWithToken = obtainParcelWithToken();
        ParcelHelper.writeParcelable(obtainParcelWithToken, listener);
        ParcelHelper.writeStrongBinder(obtainParcelWithToken, callback);
        transactVoid(82, obtainParcelWithToken);
    }

    /**
     * Same as sendLocationUpdateRequest, but with the location request placed between the update
     * request and the callback, under code 88.
     */
    @Override
    public final void sendLocationRequest(LocationUpdateRequest locationUpdateRequest, LocationRequest locationRequest, IStatusCallback locationReceiver) {
        Parcel obtainParcelWithToken;
        obtainParcelWithToken = obtainParcelWithToken();
        ParcelHelper.writeParcelable(obtainParcelWithToken, locationUpdateRequest);
        ParcelHelper.writeParcelable(obtainParcelWithToken, locationRequest);
        ParcelHelper.writeStrongBinder(obtainParcelWithToken, locationReceiver);
        transactVoid(88, obtainParcelWithToken);
    }

    /**
     * Writes only the remove request, with no callback binder, under code 59.
     */
    @Override
    public final void removeLocationUpdates(LocationUpdateData removeRequest) {
        Parcel obtainParcelWithToken;
        obtainParcelWithToken = obtainParcelWithToken();
        ParcelHelper.writeParcelable(obtainParcelWithToken, removeRequest);
        transactVoid(59, obtainParcelWithToken);
    }

    /**
     * Writes two parcelables and no callback binder, under code 90.
     */
    @Override
    public final void registerLocationCallbacks(LocationQuery listener, LocationUpdateRequest locationUpdateRequest) {
        Parcel obtainParcelWithToken;
        obtainParcelWithToken = obtainParcelWithToken();
        ParcelHelper.writeParcelable(obtainParcelWithToken, listener);
        ParcelHelper.writeParcelable(obtainParcelWithToken, locationUpdateRequest);
        transactVoid(90, obtainParcelWithToken);
    }

    /**
     * The only call here that reads a reply. It sends code 7 with just the token, reads a Location
     * from the reply, and recycles the reply itself because transactForResult leaves that to the
     * caller.
     */
    @Override
    public final Location getLastLocation() {
        Parcel transactForResult;
        transactForResult = transactForResult(7, obtainParcelWithToken());
        Location location = (Location) ParcelHelper.readParcelable(transactForResult, Location.CREATOR);
        transactForResult.recycle();
        return location;
    }

    /**
     * Writes the intent and then the callback binder under code 73. This is the call
     * PendingIntentRemovalRunner makes.
     */
    @Override
    public final void removePendingIntentUpdates(PendingIntent intent, IStatusCallback listener) {
        Parcel obtainParcelWithToken;
        obtainParcelWithToken = obtainParcelWithToken();
        ParcelHelper.writeParcelable(obtainParcelWithToken, intent);
        ParcelHelper.writeStrongBinder(obtainParcelWithToken, listener);
        transactVoid(73, obtainParcelWithToken);
    }
}
