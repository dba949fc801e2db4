/*
 * Read-only view of a contiguous range of a parent list that holds only an offset and a length.
 * Reads are translated into parent indexes, and no elements are copied.
 */
package app.collect;

final class ImmutableSubList extends ImmutableList {
    final ImmutableList parentList;
    final transient int offset;
    final transient int length;

    ImmutableSubList(ImmutableList parentList, int offset, int length) {
        this.parentList = parentList;
        this.offset = offset;
        this.length = length;
    }

    @Override
    final Object[] getArray() {
        return this.parentList.getArray();
    }

    @Override
    final int getOffset() {
        return this.parentList.getOffset() + this.offset;
    }

    @Override
    final int getLength() {
        return this.parentList.getOffset() + this.offset + this.length;
    }

    @Override
    public final Object get(int i) {
        // The index is checked against this view's length before shifting, so an index past the
        // range fails instead of reading the parent's later elements.
        IndexChecks.checkElementIndex(i, this.length, "index");
        return this.parentList.get(i + this.offset);
    }

    @Override
    final boolean isPartial() {
        return true;
    }

    @Override
    public final ImmutableList subList(int fromIndex, int toIndex) {
        IndexChecks.checkPositionRange(fromIndex, toIndex, this.length);
        // Nested ranges are resolved against the parent, so views never stack: a view at offset 2
        // asked for subList(1, 3) returns parent.subList(3, 5).
        return this.parentList.subList(fromIndex + this.offset, toIndex + this.offset);
    }

    @Override
    public final int size() {
        return this.length;
    }
}
