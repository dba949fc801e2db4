/*
 * Array-backed ImmutableList whose first size slots hold the elements. It is never partial, its
 * offset is 0 and its length is its size.
 */
package app.collect;

import java.util.Objects;

final class RegularImmutableList extends ImmutableList {
    /**
     * The shared empty instance returned by of, construct and subList for zero length.
     */
    static final ImmutableList EMPTY = new RegularImmutableList(new Object[0], 0);
    final transient Object[] array;
    private final transient int size;

    RegularImmutableList(Object[] array, int size) {
        this.array = array;
        this.size = size;
    }

    @Override
    final Object[] getArray() {
        return this.array;
    }

    @Override
    final int getOffset() {
        return 0;
    }

    @Override
    final int getLength() {
        return this.size;
    }

    @Override
    public final Object get(int i) {
        IndexChecks.checkElementIndex(i, this.size, "index");
        Object obj = this.array[i];
        // A null slot throws NullPointerException here, which keeps get from ever returning null.
        Objects.requireNonNull(obj);
        return obj;
    }

    @Override
    final boolean isPartial() {
        // False tells copyOf that this list can be returned without copying.
        return false;
    }

    @Override
    final int copyInto(Object[] dst, int offset) {
        // The target array must hold at least offset + size slots. Elements are written from
        // index offset.
        System.arraycopy(this.array, 0, dst, offset, this.size);
        return offset + this.size;
    }

    @Override
    public final int size() {
        return this.size;
    }
}
