/*
 * Remote call that sends a stored activity transition request and PendingIntent to the location
 * service once the client is connected. The service answers through a StatusCallback that wraps a
 * ResultHolder, which completes the caller's task with success or an API exception.
 */
package app.collect;

import android.app.PendingIntent;

import i6.TaskCompletionSource;
import v4.RemoteCall;
import v4.StatusCallback;
import w4.Preconditions;
import z5.ActivityTransitionRequest;

final class ActivityTransitionRequestRunner implements RemoteCall {
    private final ActivityTransitionRequest request;
    private final PendingIntent pendingIntent;

    ActivityTransitionRequestRunner(ActivityTransitionRequest activityTransitionRequest, PendingIntent pendingIntent) {
        this.request = activityTransitionRequest;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void accept(Object client, Object taskSource) {
        ResultHolder resultHolder;
        ActivityTransitionRequest activityTransitionRequest;
        PendingIntent pendingIntent;
        StatusCallback callback;
        GoogleLocationManagerService googleLocationManagerService;
        TaskCompletionSource listener;
        listener = (TaskCompletionSource) taskSource;
        w4.BaseGmsClient serviceClient = (LocationServiceClient) client;
        resultHolder = new ResultHolder(listener);
        activityTransitionRequest = this.request;
        // A null request or null intent fails here, before any service call is made.
        Preconditions.checkNotNull(activityTransitionRequest, "activityTransitionRequest must be specified.");
        pendingIntent = this.pendingIntent;
        Preconditions.checkNotNull(pendingIntent, "PendingIntent must be specified.");
        Preconditions.checkNotNull(resultHolder, "ResultHolder not provided.");
        callback = new StatusCallback(resultHolder);
        // getService returns the connected service interface, which is then cast to the location
        // manager type.
        googleLocationManagerService = (GoogleLocationManagerService) serviceClient.getService();
        googleLocationManagerService.requestActivityTransitionUpdates(activityTransitionRequest, pendingIntent, callback);
    }
}
