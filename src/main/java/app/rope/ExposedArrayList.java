/*
 * Widens ArrayList.removeRange from protected to public so that code outside a subclass can drop a
 * span of elements in one call.
 */
package app.rope;

import java.util.ArrayList;

public final class ExposedArrayList<E> extends ArrayList<E> {

    public ExposedArrayList() {
        super();
    }

    public ExposedArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Removes fromIndex inclusive up to toIndex exclusive, exactly as the inherited method does.
     */
    @Override
    public final void removeRange(final int fromIndex, final int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }

}
