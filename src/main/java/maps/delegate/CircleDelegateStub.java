/*
 * Base for in-process circle implementations. asInterface returns null for a null binder, the
 * local object when queryLocalInterface finds one under this descriptor, and a CircleDelegateProxy
 * otherwise.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class CircleDelegateStub extends DelegateStubBase implements CircleDelegate {
   public static CircleDelegate asInterface(IBinder binder) {
      if (binder == null) {
         return null;
      } else {
         IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.ICircleDelegate");
         return local instanceof CircleDelegate ? (CircleDelegate)local : new CircleDelegateProxy(binder);
      }
   }

   protected CircleDelegateStub() {
      super("com.google.android.gms.maps.model.internal.ICircleDelegate");
   }
}
