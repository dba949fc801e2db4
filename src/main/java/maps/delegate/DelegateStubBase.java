/*
 * Server-side base for the delegate stubs. It attaches itself under its descriptor, which is what
 * lets queryLocalInterface in each asInterface return the local object. It then sends each user
 * transaction to the subclass's dispatchTransaction.
 */
package maps.delegate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class DelegateStubBase extends Binder implements IInterface {
   protected DelegateStubBase(String descriptor) {
      this.attachInterface(this, descriptor);
   }

   @Override
   public final IBinder asBinder() {
      return this;
   }

   protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);

   @Override
   public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Codes above the user range are system transactions handled by Binder itself
      if (code > IBinder.LAST_CALL_TRANSACTION) {
         if (super.onTransact(code, data, reply, flags)) {
            return true;
         }
      } else {
         // Reads and checks the token written by ProxyBase.newRequestParcel and throws on a
         // mismatch, so the arguments start right after it.
         data.enforceInterface(this.getInterfaceDescriptor());
      }

      return this.dispatchTransaction(code, data, reply, flags);
   }
}
