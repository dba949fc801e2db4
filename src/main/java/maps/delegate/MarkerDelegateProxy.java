/*
 * Client-side proxy for a remote marker. Each method writes the interface token, then its
 * arguments in a fixed order, and sends one fixed transaction code. Setters go through
 * transactVoid, which recycles both parcels; getters go through transactForResult and recycle the
 * returned reply after reading it. The codes and argument order are the whole contract with the
 * remote side, so changing either here breaks the call.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;

public final class MarkerDelegateProxy extends ProxyBase implements MarkerDelegate {
   /**
    * Package-private, so instances come from MarkerDelegateStub.asInterface when the binder is not
    * local.
    */
   MarkerDelegateProxy(IBinder binder) {
      super(binder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
   }

   @Override
   public final void setRotation(float value) throws RemoteException {
      Parcel data = this.newRequestParcel();
      data.writeFloat(value);
      this.transactVoid(27, data);
   }

   @Override
   public final void remove() throws RemoteException {
      this.transactVoid(1, this.newRequestParcel());
   }

   @Override
   public final boolean isInfoWindowShown() throws RemoteException {
      Parcel reply = this.transactForResult(13, this.newRequestParcel());
      boolean result = ParcelHelper.readBoolean(reply);
      reply.recycle();
      return result;
   }

   @Override
   public final boolean isSameMarker(MarkerDelegate other) throws RemoteException {
      Parcel parcel = this.newRequestParcel();
      ParcelHelper.writeStrongInterface(parcel, other);
      // parcel now refers to the reply; transactForResult has already recycled the request.
      parcel = this.transactForResult(16, parcel);
      boolean result = ParcelHelper.readBoolean(parcel);
      parcel.recycle();
      return result;
   }

   @Override
   public final void setAlpha(float alpha) throws RemoteException {
      Parcel data = this.newRequestParcel();
      data.writeFloat(alpha);
      // Alpha goes with code 25 and rotation with 27; each sends a single float after the token.
      this.transactVoid(25, data);
   }

   @Override
   public final int getZIndex() throws RemoteException {
      Parcel reply = this.transactForResult(17, this.newRequestParcel());
      int result = reply.readInt();
      reply.recycle();
      return result;
   }

   @Override
   public final LatLng getPosition() throws RemoteException {
      Parcel reply = this.transactForResult(4, this.newRequestParcel());
      // The CREATOR tells ParcelHelper how to rebuild the LatLng from the reply.
      LatLng position = (LatLng)ParcelHelper.readParcelable(reply, LatLng.CREATOR);
      reply.recycle();
      return position;
   }

   @Override
   public final String getId() throws RemoteException {
      Parcel reply = this.transactForResult(2, this.newRequestParcel());
      // readString gives back null if the remote side wrote a null string.
      String result = reply.readString();
      reply.recycle();
      return result;
   }

   @Override
   public final void setTitle(String title) throws RemoteException {
      Parcel data = this.newRequestParcel();
      data.writeString(title);
      this.transactVoid(5, data);
   }

   @Override
   public final String getSnippet() throws RemoteException {
      Parcel reply = this.transactForResult(8, this.newRequestParcel());
      String result = reply.readString();
      reply.recycle();
      return result;
   }

   @Override
   public final String getTitle() throws RemoteException {
      Parcel reply = this.transactForResult(6, this.newRequestParcel());
      String result = reply.readString();
      reply.recycle();
      return result;
   }

   @Override
   public final void setAnchor(float anchorU, float anchorV) throws RemoteException {
      Parcel data = this.newRequestParcel();
      // The order U then V is part of the call; swapping these two writes would swap the anchor
      // values on the remote side.
      data.writeFloat(anchorU);
      data.writeFloat(anchorV);
      this.transactVoid(19, data);
   }

   @Override
   public final void hideInfoWindow() throws RemoteException {
      // Show and hide are separate codes, 11 and 12, and each carries only the token.
      this.transactVoid(12, this.newRequestParcel());
   }

   @Override
   public final void showInfoWindow() throws RemoteException {
      this.transactVoid(11, this.newRequestParcel());
   }

   @Override
   public final void setIcon(IObjectWrapper icon) throws RemoteException {
      Parcel data = this.newRequestParcel();
      ParcelHelper.writeStrongInterface(data, icon);
      this.transactVoid(18, data);
   }

   @Override
   public final void setVisible(boolean visible) throws RemoteException {
      Parcel data = this.newRequestParcel();
      // The boolean is encoded as an int, 1 for true and 0 for false.
      data.writeInt(visible ? 1 : 0);
      this.transactVoid(14, data);
   }

   @Override
   public final void setSnippet(String snippet) throws RemoteException {
      Parcel data = this.newRequestParcel();
      data.writeString(snippet);
      this.transactVoid(7, data);
   }
}
