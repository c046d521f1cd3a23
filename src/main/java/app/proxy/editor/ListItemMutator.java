/*
 * Applies one list edit, picked by the action code, to the list stored in listState. Codes 1 and 3
 * call ProfileWriter.moveItem with offset -1 and +1, while codes 0, 2 and every other value delete
 * the entry at position. Each branch runs beforeChange before reading the list, then writes the
 * result back with setValue.
 */
package app.proxy.editor;

import app.collections.CollectionExtensions;
import app.core.Unit;
import app.functions.Function0;
import app.state.MutableState2;

import java.util.ArrayList;
import java.util.List;

// Runs a callback, then removes or moves the item at position in the list held by listState
public final class ListItemMutator implements Function0 {
    public final int action;
    public final Function0 beforeChange;
    public final int position;
    public final MutableState2 listState;

    public ListItemMutator(Function0 beforeChange, int position, MutableState2 listState, int action) {
        this.action = action;
        this.beforeChange = beforeChange;
        this.position = position;
        this.listState = listState;
    }

    /**
     * The second constructor takes listState and position in the opposite order; both constructors
     * store the same four fields.
     */
    public ListItemMutator(Function0 beforeChange, MutableState2 listState, int position, int action) {
        this.action = action;
        this.beforeChange = beforeChange;
        this.listState = listState;
        this.position = position;
    }

    @Override
    public final Object invoke() {
        // In every branch beforeChange runs before getValue, so any change it makes to listState
        // is part of the list that then gets edited.
        switch (this.action) {
            case 0:
                this.beforeChange.invoke();
                MutableState2 mutableState2 = this.listState;
                ArrayList listO0 = CollectionExtensions.toMutableList((List) mutableState2.getValue());
                // ArrayList.remove(int) removes by index, not by value, and throws
                // IndexOutOfBoundsException if position is negative or not below the list size.
                listO0.remove(this.position);
                mutableState2.setValue(listO0);
                return Unit.INSTANCE;
            case 1:
                this.beforeChange.invoke();
                MutableState2 mutableState22 = this.listState;
                // Example: position 2 with offset -1 passes (list, 2, -1) to moveItem, and
                // whatever list it returns becomes the new state value.
                mutableState22.setValue(ProfileWriter.moveItem((List) mutableState22.getValue(), this.position, -1));
                return Unit.INSTANCE;
            case 2:
                this.beforeChange.invoke();
                MutableState2 mutableState23 = this.listState;
                ArrayList listO02 = CollectionExtensions.toMutableList((List) mutableState23.getValue());
                listO02.remove(this.position);
                mutableState23.setValue(listO02);
                return Unit.INSTANCE;
            case 3:
                this.beforeChange.invoke();
                MutableState2 mutableState24 = this.listState;
                mutableState24.setValue(ProfileWriter.moveItem((List) mutableState24.getValue(), this.position, 1));
                return Unit.INSTANCE;
            default:
                this.beforeChange.invoke();
                MutableState2 mutableState25 = this.listState;
                ArrayList listO03 = CollectionExtensions.toMutableList((List) mutableState25.getValue());
                listO03.remove(this.position);
                mutableState25.setValue(listO03);
                return Unit.INSTANCE;
        }
    }
}
