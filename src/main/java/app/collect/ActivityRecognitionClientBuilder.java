/*
 * Factory the Api uses to open a connection. Each call returns a new LocationServiceClient built
 * from the given context, looper, settings and connection listeners; the options argument is not
 * used.
 */
package app.collect;

import android.content.Context;
import android.os.Looper;

import u4.Api;
import v4.ConnectionCallbacks;
import v4.OnConnectionFailedListener;
import w4.ClientSettings;

final class ActivityRecognitionClientBuilder extends Api.AbstractClientBuilder {
    ActivityRecognitionClientBuilder() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        return new LocationServiceClient(context, looper, clientSettings, connectionCallbacks, connectionFailedListener);
    }
}
