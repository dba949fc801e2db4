/*
 * Base for in-process polyline implementations. asInterface returns null for null, the local
 * object when queryLocalInterface finds one under this descriptor, and a PolylineDelegateProxy for
 * any other binder.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class PolylineDelegateStub extends DelegateStubBase implements PolylineDelegate {
   public static PolylineDelegate asInterface(IBinder binder) {
      if (binder == null) {
         return null;
      } else {
         IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
         return local instanceof PolylineDelegate ? (PolylineDelegate)local : new PolylineDelegateProxy(binder);
      }
   }

   protected PolylineDelegateStub() {
      super("com.google.android.gms.maps.model.internal.IPolylineDelegate");
   }
}
