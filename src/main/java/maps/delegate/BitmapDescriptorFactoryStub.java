/*
 * Base for in-process implementations of the bitmap descriptor factory. asInterface turns a raw
 * IBinder into the interface: null stays null, a binder whose local interface under this
 * descriptor implements it is returned as is, and any other binder gets a proxy.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BitmapDescriptorFactoryStub extends DelegateStubBase implements BitmapDescriptorFactoryDelegate {
   public static BitmapDescriptorFactoryDelegate asInterface(IBinder binder) {
      if (binder == null) {
         return null;
      } else {
         IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
         return local instanceof BitmapDescriptorFactoryDelegate ? (BitmapDescriptorFactoryDelegate)local : new BitmapDescriptorFactoryProxy(binder);
      }
   }

   protected BitmapDescriptorFactoryStub() {
      super("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
   }
}
