/*
 * Declares the remote circle operations: read the stroke colour, remove the circle, compare with
 * another circle.
 */
package maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

public interface CircleDelegate extends IInterface {
   int getStrokeColor() throws RemoteException;

   void remove() throws RemoteException;

   boolean isSameCircle(CircleDelegate other) throws RemoteException;
}
