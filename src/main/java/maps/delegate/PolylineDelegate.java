/*
 * Declares the remote polyline operations: read the point count, remove the polyline, compare with
 * another polyline.
 */
package maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

public interface PolylineDelegate extends IInterface {
   int getPointCount() throws RemoteException;

   void remove() throws RemoteException;

   boolean isSamePolyline(PolylineDelegate other) throws RemoteException;
}
