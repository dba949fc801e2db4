/*
 * Client-side proxy for the bitmap descriptor factory. Each method starts a request parcel
 * carrying the interface token, writes its one argument, sends a fixed transaction code (1, 5 or
 * 6) and unwraps the reply's strong binder as an IObjectWrapper. transactForResult recycles the
 * request, but the reply it returns is this class's to recycle once read.
 */
package maps.delegate;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class BitmapDescriptorFactoryProxy extends ProxyBase implements BitmapDescriptorFactoryDelegate {
   BitmapDescriptorFactoryProxy(IBinder binder) {
      super(binder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
   }

   @Override
   public final IObjectWrapper fromResource(int resourceId) throws RemoteException {
      Parcel data = this.newRequestParcel();
      data.writeInt(resourceId);
      Parcel reply = this.transactForResult(1, data);
      IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
      reply.recycle();
      return wrapper;
   }

   @Override
   public final IObjectWrapper defaultMarker(float hue) throws RemoteException {
      Parcel data = this.newRequestParcel();
      data.writeFloat(hue);
      Parcel reply = this.transactForResult(5, data);
      IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
      reply.recycle();
      return wrapper;
   }

   @Override
   public final IObjectWrapper fromBitmap(Bitmap bitmap) throws RemoteException {
      Parcel parcel = this.newRequestParcel();
      ParcelHelper.writeParcelable(parcel, bitmap);
      // The variable now holds the reply; the request parcel was already recycled inside
      // transactForResult.
      parcel = this.transactForResult(6, parcel);
      IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
      parcel.recycle();
      return wrapper;
   }
}
