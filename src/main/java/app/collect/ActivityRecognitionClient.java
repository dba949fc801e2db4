/*
 * Public client for activity transition updates. Each request wraps a runner in a TaskApiCall and
 * submits it as a write through GoogleApi. The returned Task is completed later by the runner's
 * status callback. The static Api binds this client to ActivityRecognitionClientBuilder, which
 * opens the connection the runners use.
 */
package app.collect;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import i6.Task;
import u4.Api;
import u4.GoogleApi;
import z5.ActivityTransitionClient;

public final class ActivityRecognitionClient extends GoogleApi implements ActivityTransitionClient {
    static final Api.ClientKey CLIENT_KEY;
    public static final Api API;

    @Override
    public final Task removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        return doWrite(TaskApiCall.builder().run(new PendingIntentRemovalRunner(pendingIntent)).setMethodKey(2406).build());
    }

    @Override
    public final Task requestActivityTransitionUpdates(z5.ActivityTransitionRequest request, PendingIntent pendingIntent) {
        // Stamps the request with the context's attribution tag before it is sent.
        request.setAttributionTag(getContextAttributionTag());
        return doWrite(TaskApiCall.builder().run(new ActivityTransitionRequestRunner(request, pendingIntent)).setMethodKey(2405).build());
    }

    static {
        CLIENT_KEY = new Api.ClientKey();
        API = new Api("ActivityRecognition.API", new ActivityRecognitionClientBuilder(), CLIENT_KEY);
    }

    public ActivityRecognitionClient(Context context) {
        super(context, ActivityRecognitionClient.API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
    }
}
