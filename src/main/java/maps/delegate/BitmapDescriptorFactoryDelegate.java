/*
 * Declares the three remote calls that build bitmap descriptors from a resource id, a marker hue
 * or a Bitmap, each returning an IObjectWrapper.
 */
package maps.delegate;

import android.graphics.Bitmap;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface BitmapDescriptorFactoryDelegate extends IInterface {
   IObjectWrapper fromResource(int resourceId) throws RemoteException;

   IObjectWrapper defaultMarker(float hue) throws RemoteException;

   IObjectWrapper fromBitmap(Bitmap bitmap) throws RemoteException;
}
