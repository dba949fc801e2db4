/*
 * Binder interface for status and completion callbacks from the fused location provider.
 */
package app.collect;

import android.os.IInterface;

public interface FusedLocationCallback extends IInterface {
    public void onFinished();

    void notifyStatus(StatusResult statusResult);
}
