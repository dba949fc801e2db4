package app.collect;

import java.util.ListIterator;

/**
 * Implementation of {@code ListIterator} that supports neither add nor set.
 */

public abstract class ImmutableListIterator
    extends UnmodifiableIterator
    implements ListIterator {
    /**
     * Constructor for use by subclasses.
     */
    protected ImmutableListIterator() {
    }

    /**
     * Unsupported operation.
     * @throws UnsupportedOperationException always
     */
    @Override
    public final void add(Object element) {
        // Final, so no subclass can bring insertion back; every instance rejects add the same way.
        throw new UnsupportedOperationException();
    }

    /**
     * Unsupported operation.
     * @throws UnsupportedOperationException always
     */
    @Override
    public final void set(Object element) {
        // Final for the same reason as add; elements can never be replaced.
        throw new UnsupportedOperationException();
    }
}
