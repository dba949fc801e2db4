package app.collect;

import com.google.android.gms.common.api.internal.ListenerHolder;

/**
 * Provides the holder through which location callbacks are delivered.
 *
 */
public interface ListenerSource {

    /**
     * Sets the holder that callbacks are delivered through.
     * @param resultHolder The holder.
     */
    void registerHolder(ListenerHolder resultHolder);

    /**
     * Return the listener's holder.
     * @return The holder.
     */
    ListenerHolder getResultHolder();

    /**
     * Notifies the source that it has been disconnected.
     */
    void notifyDisconnected();
}
