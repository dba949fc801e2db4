/*
 * Declares how a listener is attached to an event type with an executor, and detached again.
 */
package app.events;

import java.util.concurrent.Executor;

public interface EventRegistry {
    void register(Class eventType, Executor executor, EventListener listener);

    void unregister(Class eventType, EventListener listener);
}
