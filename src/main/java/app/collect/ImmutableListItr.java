/*
 * Iterator over an ImmutableList: the superclass receives the list size and the start position,
 * and each element is read back through the list's get.
 */
package app.collect;

final class ImmutableListItr extends IndexedListIterator {
    private final ImmutableList list;

    ImmutableListItr(ImmutableList immutableList, int i) {
        super(immutableList.size(), i);
        this.list = immutableList;
    }

    @Override
    protected final Object get(int i) {
        return this.list.get(i);
    }
}
