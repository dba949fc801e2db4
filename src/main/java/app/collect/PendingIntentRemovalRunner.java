/*
 * Remote call that asks the connected location service to stop updates tied to one PendingIntent.
 * The service reports the outcome through a StatusCallback over a ResultHolder, which completes
 * the caller's task.
 */
package app.collect;

import android.app.PendingIntent;

import i6.TaskCompletionSource;
import v4.RemoteCall;
import v4.StatusCallback;
import w4.Preconditions;

final class PendingIntentRemovalRunner implements RemoteCall {
    private final PendingIntent pendingIntent;

    PendingIntentRemovalRunner(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void accept(Object client, Object taskSource) {
        ResultHolder resultHolder;
        PendingIntent pendingIntent;
        StatusCallback callback;
        GoogleLocationManagerService googleLocationManagerService;
        TaskCompletionSource libraryTaskSource;
        libraryTaskSource = (TaskCompletionSource) taskSource;
        // client must be the connected LocationServiceClient and taskSource the task to complete;
        // any other type throws ClassCastException.
        w4.BaseGmsClient serviceClient = (LocationServiceClient) client;
        resultHolder = new ResultHolder(libraryTaskSource);
        Preconditions.checkNotNull(resultHolder, "ResultHolder not provided.");
        pendingIntent = this.pendingIntent;
        callback = new StatusCallback(resultHolder);
        // getService yields the connected client's service interface, cast to the location manager
        // type.
        googleLocationManagerService = (GoogleLocationManagerService) serviceClient.getService();
        googleLocationManagerService.removePendingIntentUpdates(pendingIntent, callback);
    }
}
