/*
 * Holds the latest Context and a set of listeners. publishContext stores the context and then
 * notifies every registered listener. addListener notifies a new listener right away if a context
 * is already held, then registers it. clearContext drops the context but keeps the listeners. The
 * set is copy-on-write, so iterating it tolerates adds made during notification.
 */
package app.context;

import android.content.Context;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.jvm.internal.Intrinsics;

public final class ContextListenerRegistry {
    private final Set listeners = new CopyOnWriteArraySet();
    private volatile Context context;

    public final void addListener(ContextListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        // The volatile field is read once into a local, so the null check and the callback use the
        // same value even if clearContext runs in between.
        Context current = this.context;
        if (current != null) {
            listener.onContextAvailable(current);
        }

        this.listeners.add(listener);
    }

    public final void clearContext() {
        this.context = null;
    }

    public final void publishContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ((ContextListener)iterator.next()).onContextAvailable(context);
        }

    }
}
