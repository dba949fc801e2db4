/*
 * Parcelable wrapper around a single Status that also serves as a Result. It writes the status as
 * field 1 in SafeParcelWriter format, and StatusResultCreator reads it back.
 */
package app.collect;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import u4.Result;
import x4.AbstractSafeParcelable;
import x4.SafeParcelWriter;

public final class StatusResult extends AbstractSafeParcelable implements Result {
    /**
     * Shared instance wrapping the constant Status.s.
     */
    public static final StatusResult EMPTY_RESULT = new StatusResult(Status.s);
    public static final Parcelable.Creator<StatusResult> CREATOR = new StatusResultCreator();
    private final Status status;

    public StatusResult(Status status) {
        this.status = status;
    }

    @Override
    public final Status getStatus() {
        return this.status;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        // Field id 1 must match the id StatusResultCreator looks for. A null status is left out of
        // the parcel.
        SafeParcelWriter.writeParcelable(parcel, 1, this.status, i, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
