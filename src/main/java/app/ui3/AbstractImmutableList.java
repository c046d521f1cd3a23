/*
 * Read-only, random-access List base that builds search, equality, hashing and copying on size()
 * and get(int), and iterates through ImmutableListIterator cursors. The index-based mutators shown
 * here are final and always throw UnsupportedOperationException. A sub-list comes back as this
 * list, the shared empty list, or an ImmutableSubList holding a start offset and a length.
 */
package app.ui3;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class AbstractImmutableList extends AbstractImmutableCollection implements List, RandomAccess {

    /**
     * Shared cursor over the empty singleton, handed out by listIterator(int) for every empty list
     * instead of a new iterator.
     */
    public static final ImmutableListIterator emptyIterator =
            new ImmutableListIterator(EmptyImmutableList.INSTANCE, 0);

    @Override
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    public final void add(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(int index, Collection c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int copyInto(Object[] dst) {
        int size = size();
        for (int i = 0; i < size; i++) {
            dst[i] = get(i);
        }
        return size;
    }

    @Override
    public final boolean contains(Object o) {
        // Goes through indexOf, so contains(null) is always false.
        return indexOf(o) >= 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof List)) return false;

        List other = (List) obj;
        int size = size();
        if (size != other.size()) return false;

        if (other instanceof RandomAccess) {
            for (int i = 0; i < size; i++) {
                Object a = get(i);
                Object b = other.get(i);
                // Elements match when they are the same reference (so two nulls match) or when a
                // non-null a equals b.
                if (a != b && (a == null || !a.equals(b))) {
                    return false;
                }
            }
            return true;
        }

        ImmutableListIterator ours = listIterator(0);
        Iterator theirs = other.iterator();
        while (ours.hasNext()) {
            if (!theirs.hasNext()) return false;
            Object a = ours.next();
            Object b = theirs.next();
            if (a != b && (a == null || !a.equals(b))) {
                return false;
            }
        }
        return !theirs.hasNext();
    }

    @Override
    public AbstractImmutableList subList(int from, int to) {
        CursorPreconditions.checkStartEnd(from, to, size());
        int length = to - from;
        // Full length happens only for from 0 and to size(); size 5 with subList(1, 3) yields
        // ImmutableSubList(this, 1, 2).
        if (length == size()) {
            return this;
        }
        if (length == 0) {
            return EmptyImmutableList.INSTANCE;
        }
        return new ImmutableSubList(this, from, length);
    }

    @Override
    public final ImmutableListIterator listIterator(int index) {
        int size = size();
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(
                    CursorPreconditions.badPositionIndexMessage(index, size, "index"));
        }
        return isEmpty() ? emptyIterator : new ImmutableListIterator(this, index);
    }

    @Override
    public final int hashCode() {
        int size = size();
        int hash = 1;
        for (int i = 0; i < size; i++) {
            // Same 31-based fold as the List contract: elements hashing to 2 and 3 give
            // (1*31+2)*31+3 = 1026; each element is dereferenced, so this relies on non-null
            // elements.
            hash = hash * 31 + get(i).hashCode();
        }
        return hash;
    }

    @Override
    public final int indexOf(Object o) {
        // A null argument is never searched for, and the scan uses the argument's equals.
        if (o == null) return -1;
        int size = size();
        for (int i = 0; i < size; i++) {
            if (o.equals(get(i))) return i;
        }
        return -1;
    }

    @Override
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override
    public final int lastIndexOf(Object o) {
        if (o == null) return -1;
        for (int i = size() - 1; i >= 0; i--) {
            if (o.equals(get(i))) return i;
        }
        return -1;
    }

    @Override
    public final Object remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object set(int index, Object element) {
        throw new UnsupportedOperationException();
    }
}
