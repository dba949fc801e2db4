/*
 * Rebuilds a ParcelRecord from a parcel laid out as a sequence of id-tagged fields, reading until
 * the end position given by the record header.
 */
package app.collect;

import android.os.Parcel;
import android.os.Parcelable;

import api.ApiFeature;

import java.util.ArrayList;

import parcel.ParcelReader;

public final class ParcelRecordCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        int i = 0;
        String str = null;
        String str2 = null;
        String str3 = null;
        ArrayList features = null;
        ParcelRecord parent = null;
        // Fields may arrive in any order; each header carries the id that selects the target
        // variable, and a field that never appears keeps 0 or null.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.fieldId(header)) {
                case 1:
                    i = ParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    str = ParcelReader.readString(parcel, header);
                    break;
                case 4:
                    str2 = ParcelReader.readString(parcel, header);
                    break;
                case 6:
                    str3 = ParcelReader.readString(parcel, header);
                    break;
                case 7:
                    // The parent is itself a ParcelRecord read with the same creator, so a chain
                    // of parents is decoded recursively.
                    parent = (ParcelRecord) ParcelReader.readParcelable(parcel, header, ParcelRecord.CREATOR);
                    break;
                case 8:
                    features = ParcelReader.readTypedList(parcel, header, ApiFeature.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped using their header, so a field this reader does not
                    // handle does not stop the decode.
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        ParcelReader.checkEnd(parcel, end);
        return new ParcelRecord(i, str, str2, str3, features, parent);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ParcelRecord[i];
    }
}
