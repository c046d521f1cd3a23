/*
 * Function0 that runs action and then writes a changed list back into a MutableState, using the
 * stored index. Modes 2 and 3 store the result of FormComponents.moveItem called with -1 and 1.
 * Every other mode removes the element at index from the ArrayList that CollectionsKt.n0 returns
 * for the current list.
 */
package app.settings;

import ci.Function0;
import nh.Unit;
import oh.CollectionsKt;
import u0.MutableState;

import java.util.ArrayList;
import java.util.List;

public final class ListItemRemover implements Function0 {
    public final int mode;
    public final Function0 action;
    public final MutableState listState;
    public final int index;

    /**
     * The two constructors differ only in whether index or state comes second; the last int is
     * always mode.
     */
    public ListItemRemover(Function0 thunk, int i, MutableState mutableState, int i2) {
        this.mode = i2;
        this.action = thunk;
        this.index = i;
        this.listState = mutableState;
    }

    public ListItemRemover(Function0 thunk, MutableState mutableState, int i, int i2) {
        this.mode = i2;
        this.action = thunk;
        this.listState = mutableState;
        this.index = i;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                action.invoke();
                MutableState mutableState = listState;
                ArrayList list = CollectionsKt.n0((List) mutableState.getValue());
                // Because index is an int and list is an ArrayList, this removes by position, not
                // by value. An index outside the list throws IndexOutOfBoundsException after
                // action has already run and before the state is written.
                list.remove(index);
                mutableState.setValue(list);
                break;
            case 1:
                action.invoke();
                MutableState mutableState2 = listState;
                ArrayList list2 = CollectionsKt.n0((List) mutableState2.getValue());
                list2.remove(index);
                mutableState2.setValue(list2);
                break;
            case 2:
                action.invoke();
                MutableState mutableState3 = listState;
                // Mode 2 passes direction -1 to moveItem, and mode 3 passes +1.
                mutableState3.setValue(FormComponents.moveItem((List) mutableState3.getValue(), index, -1));
                break;
            case 3:
                action.invoke();
                MutableState mutableState4 = listState;
                mutableState4.setValue(FormComponents.moveItem((List) mutableState4.getValue(), index, 1));
                break;
            default:
                action.invoke();
                MutableState mutableState5 = listState;
                ArrayList list3 = CollectionsKt.n0((List) mutableState5.getValue());
                list3.remove(index);
                mutableState5.setValue(list3);
                break;
        }
        return Unit.a;
    }
}
