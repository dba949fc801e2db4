/*
 * Declares the remote marker operations: reads of position, id, title and snippet; setters for
 * rotation, alpha, anchor, icon, visibility, title and snippet; showing, hiding and querying the
 * info window; z-index, removal and comparison with another marker. Every call can throw
 * RemoteException across the Binder boundary.
 */
package maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.LatLng;

public interface MarkerDelegate extends IInterface {
   void setRotation(float value) throws RemoteException;

   void remove() throws RemoteException;

   boolean isInfoWindowShown() throws RemoteException;

   boolean isSameMarker(MarkerDelegate other) throws RemoteException;

   void setAlpha(float alpha) throws RemoteException;

   int getZIndex() throws RemoteException;

   LatLng getPosition() throws RemoteException;

   String getId() throws RemoteException;

   void setTitle(String title) throws RemoteException;

   String getSnippet() throws RemoteException;

   String getTitle() throws RemoteException;

   void setAnchor(float anchorU, float anchorV) throws RemoteException;

   void hideInfoWindow() throws RemoteException;

   void showInfoWindow() throws RemoteException;

   /**
    * Takes a wrapper such as those returned by BitmapDescriptorFactoryDelegate.
    */
   void setIcon(IObjectWrapper icon) throws RemoteException;

   void setVisible(boolean visible) throws RemoteException;

   void setSnippet(String snippet) throws RemoteException;
}
