/*
 * Client-side proxy for a remote polyline, using code 16 for the point count, 1 for removal and 15
 * for comparison. Replies from transactForResult are recycled here after reading.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class PolylineDelegateProxy extends ProxyBase implements PolylineDelegate {
   PolylineDelegateProxy(IBinder binder) {
      super(binder, "com.google.android.gms.maps.model.internal.IPolylineDelegate");
   }

   @Override
   public final int getPointCount() throws RemoteException {
      Parcel reply = this.transactForResult(16, this.newRequestParcel());
      int result = reply.readInt();
      reply.recycle();
      return result;
   }

   @Override
   public final void remove() throws RemoteException {
      // Removal needs no reply data, so transactVoid recycles both parcels itself.
      this.transactVoid(1, this.newRequestParcel());
   }

   @Override
   public final boolean isSamePolyline(PolylineDelegate other) throws RemoteException {
      Parcel parcel = this.newRequestParcel();
      ParcelHelper.writeStrongInterface(parcel, other);
      // parcel is reassigned to the reply; the request was recycled inside transactForResult.
      parcel = this.transactForResult(15, parcel);
      boolean result = ParcelHelper.readBoolean(parcel);
      parcel.recycle();
      return result;
   }
}
