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
        u4.Api api;
        ResultHolder resultHolder;
        PendingIntent pendingIntent;
        StatusCallback callback;
        GoogleLocationManagerService googleLocationManagerService;
        TaskCompletionSource libraryTaskSource;
        libraryTaskSource = (TaskCompletionSource) taskSource;
        w4.BaseGmsClient client2 = (LocationServiceClient) client;
        api = ActivityRecognitionClient.API;
        resultHolder = new ResultHolder(libraryTaskSource);
        Preconditions.checkNotNull(resultHolder, "ResultHolder not provided.");
        pendingIntent = this.pendingIntent;
        // The Status from the service arrives here and completes the task.
        callback = new StatusCallback(resultHolder);
        googleLocationManagerService = (GoogleLocationManagerService) client2.getService();
        googleLocationManagerService.removePendingIntentUpdates(pendingIntent, callback);
    }
}
