/*
 * Base of a read-only, null-free list built on index access: subclasses supply get and size, and
 * every query, comparison and iterator here goes through those two methods. copyOf and construct
 * create array-backed RegularImmutableList instances, and subList returns ImmutableSubList views
 * over a parent. Zero-length results share one EMPTY instance. Every mutator throws
 * UnsupportedOperationException.
 */
package app.collect;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class ImmutableList extends ImmutableCollection implements List, RandomAccess {
    /**
     * Shared by the listIterator of every empty list, since an empty list offers only position 0.
     */
    private static final ImmutableListIterator emptyListIterator = new ImmutableListItr(RegularImmutableList.EMPTY, 0);

    ImmutableList() {
    }

    public static ImmutableList of() {
        return RegularImmutableList.EMPTY;
    }

    /**
     * Another ImmutableCollection is reused through asList, but a partial result, such as a
     * sub-list view, is copied into a new array holding exactly its elements. Any other collection
     * is snapshotted with toArray and rejected if it holds a null.
     */
    public static ImmutableList copyOf(Collection collection) {
        if (collection instanceof ImmutableCollection) {
            ImmutableList list = ((ImmutableCollection) collection).asList();
            if (list.isPartial()) {
                Object[] array = list.toArray();
                list = construct(array, array.length);
            }
            return list;
        }
        Object[] elements = collection.toArray();
        int length = elements.length;
        for (int i = 0; i < length; i++) {
            if (elements[i] == null) {
                // Capacity is the 9 characters of "at index " plus the digits of i, so a null at
                // index 12 gives the 11-character message "at index 12".
                StringBuilder message = new StringBuilder(String.valueOf(i).length() + 9);
                message.append("at index " + i);
                throw new NullPointerException(message.toString());
            }
        }
        return construct(elements, length);
    }

    static ImmutableList construct(Object[] elements, int length) {
        // Zero length always yields the shared EMPTY; otherwise the given array is kept as it is,
        // not copied, with length as the size.
        return length == 0 ? RegularImmutableList.EMPTY : new RegularImmutableList(elements, length);
    }

    @Override
    public final void add(int i, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(int i, Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean contains(Object obj) {
        return indexOf(obj) >= 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof List)) {
            return false;
        }
        List list = (List) obj;
        int size = size();
        if (size != list.size()) {
            return false;
        }
        // Lists without RandomAccess are walked by iterators, because index access on them may be
        // slow; the final hasNext check rejects a list whose iterator yields more elements than
        // its size reported.
        if (!(list instanceof RandomAccess)) {
            Iterator it = iterator();
            Iterator it2 = list.iterator();
            while (it.hasNext()) {
                if (!it2.hasNext() || !Equality.equal(it.next(), it2.next())) {
                    return false;
                }
            }
            return !it2.hasNext();
        }
        for (int i = 0; i < size; i++) {
            if (!Equality.equal(get(i), list.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int size = size();
        int hash = 1;
        for (int index = 0; index < size; index++) {
            // Uses the List.hashCode formula, so the result matches any List with equal elements;
            // no null check is needed because get never returns null. Example: element hashes 2
            // and 5 give (31 + 2) * 31 + 5 = 1028.
            hash = (hash * 31) + get(index).hashCode();
        }
        return hash;
    }

    @Override
    public final int indexOf(Object obj) {
        // A null query returns -1 without scanning, because get never returns null.
        if (obj == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (obj.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override
    public final ImmutableList asList() {
        return this;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (obj == null) {
            return -1;
        }
        // Scans from the last index down, so the highest matching index is returned.
        for (int size = size() - 1; size >= 0; size--) {
            if (obj.equals(get(size))) {
                return size;
            }
        }
        return -1;
    }

    /**
     * Writes elements to dst[offset] through dst[offset + size - 1] and returns the next free
     * index; offset 2 with 3 elements fills slots 2, 3 and 4 and returns 5.
     */
    @Override
    int copyInto(Object[] dst, int offset) {
        int size = size();
        for (int index = 0; index < size; index++) {
            dst[offset + index] = get(index);
        }
        return offset + size;
    }

    @Override
    public ImmutableList subList(int fromIndex, int toIndex) {
        // On a list of 5, subList(1, 3) gives a view with offset 1 and length 2, subList(0, 5)
        // returns this list itself, and subList(2, 2) returns EMPTY.
        IndexChecks.checkPositionRange(fromIndex, toIndex, size());
        int length = toIndex - fromIndex;
        if (length != size()) {
            return length == 0 ? RegularImmutableList.EMPTY : new ImmutableSubList(this, fromIndex, length);
        }
        return this;
    }

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    public final ImmutableListIterator listIterator(int i) {
        // Empty lists return the shared iterator, created at position 0, instead of a new one.
        IndexChecks.checkPositionIndex(i, size(), "index");
        return isEmpty() ? emptyListIterator : new ImmutableListItr(this, i);
    }

    @Override
    public final Object remove(int i) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object set(int i, Object obj) {
        throw new UnsupportedOperationException();
    }
}
