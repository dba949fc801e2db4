/*
 * Base for in-process marker implementations. asInterface maps a null binder to null, returns the
 * local object when queryLocalInterface finds one under this descriptor, and wraps any other
 * binder in a MarkerDelegateProxy.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class MarkerDelegateStub extends DelegateStubBase implements MarkerDelegate {
   public static MarkerDelegate asInterface(IBinder binder) {
      if (binder == null) {
         return null;
      } else {
         IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IMarkerDelegate");
         return local instanceof MarkerDelegate ? (MarkerDelegate)local : new MarkerDelegateProxy(binder);
      }
   }

   protected MarkerDelegateStub() {
      super("com.google.android.gms.maps.model.internal.IMarkerDelegate");
   }
}
