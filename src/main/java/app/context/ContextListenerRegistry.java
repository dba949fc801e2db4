package app.context;

import android.content.Context;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import s9.k_2;

public final class ContextListenerRegistry {
    /**
     * The copy-on-write set lets publishContext iterate while listeners are added concurrently. A
     * listener added twice is stored once.
     */
    private final Set listeners = new CopyOnWriteArraySet();
    private volatile Context context;

    public final void addListener(ContextListener listener) {
        k_2.e(listener, "listener");
        Context current = this.context;
        // A late listener gets the current context at once, and again on every later publish.
        if (current != null) {
            listener.onContextAvailable(current);
        }

        this.listeners.add(listener);
    }

    public final void clearContext() {
        this.context = null;
    }

    public final void publishContext(Context context) {
        k_2.e(context, "context");
        this.context = context;
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ((ContextListener)iterator.next()).onContextAvailable(context);
        }

    }
}
