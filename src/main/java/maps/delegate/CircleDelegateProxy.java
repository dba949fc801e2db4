/*
 * Client-side proxy for a remote circle, with one fixed transaction code per method: 18 for the
 * stroke colour, 1 for removal and 17 for comparison. The reply from transactForResult is recycled
 * here after reading, while transactVoid recycles both parcels itself.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class CircleDelegateProxy extends ProxyBase implements CircleDelegate {
   CircleDelegateProxy(IBinder binder) {
      super(binder, "com.google.android.gms.maps.model.internal.ICircleDelegate");
   }

   @Override
   public final int getStrokeColor() throws RemoteException {
      Parcel reply = this.transactForResult(18, this.newRequestParcel());
      int result = reply.readInt();
      reply.recycle();
      return result;
   }

   @Override
   public final void remove() throws RemoteException {
      this.transactVoid(1, this.newRequestParcel());
   }

   @Override
   public final boolean isSameCircle(CircleDelegate other) throws RemoteException {
      Parcel parcel = this.newRequestParcel();
      ParcelHelper.writeStrongInterface(parcel, other);
      // parcel is reassigned to the reply; the request is already recycled.
      parcel = this.transactForResult(17, parcel);
      boolean result = ParcelHelper.readBoolean(parcel);
      parcel.recycle();
      return result;
   }
}
