/*
 * Notifier posted on disconnection. When the holder runs it, it tells the stub's ListenerSource
 * that it was disconnected and ignores the listener object it is given.
 */
package app.collect;

import com.google.android.gms.common.api.internal.ListenerHolder;

final class ConnectionNotifier implements ListenerHolder.Notifier {
    final LocationCallbackStub callbackStub;

    ConnectionNotifier(LocationCallbackStub locationCallbackStub) {
        this.callbackStub = locationCallbackStub;
    }

    @Override
    public final void notifyListener(Object obj) {
        this.callbackStub.getSource().notifyDisconnected();
    }

    @Override
    public final void onNotifyListenerFailed() {
    }
}
