/*
 * Holds everything needed to draw one editable list and replays it through a two-argument
 * callback. invoke casts the first argument to the Composer and ignores the second. It passes the
 * stored title, item list, label, icon, five callbacks and flag word to
 * EditableListPanel.editableList, then returns Unit.
 */
package app.proxy.editor;

import di.Function0;
import di.Function1;
import di.Function2;
import app.ui3.EditableListPanel;
import oh.Unit;
import u0.Composer;
import u0.ComposerUtils;

import java.util.ArrayList;

public final class ListContent implements Function2 {
    public final String title;
    public final ArrayList items;
    public final String label;
    public final Function0 icon;
    public final Function1 onSelect;
    public final Function1 onLongPress;
    public final Function1 onEdit;
    public final Function2 trailing;
    public final Function1 onDelete;
    public final int flags;

    /**
     * Of the two trailing ints, only the last is kept, as flags, and the first is dropped. The
     * ArrayList is stored by reference, so changes the caller makes to it before invoke runs are
     * what gets drawn.
     */
    public ListContent(String str, ArrayList arrayList, String str2, Function0 function0, Function1 function1, Function1 function12, Function1 function13, Function2 function2, Function1 function14, int i, int i2) {
        this.title = str;
        this.items = arrayList;
        this.label = str2;
        this.icon = function0;
        this.onSelect = function1;
        this.onLongPress = function12;
        this.onEdit = function13;
        this.trailing = function2;
        this.onDelete = function14;
        this.flags = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // The changed value comes from the constant 1 alone, not from any stored field.
        int changed = ComposerUtils.updateChangedFlags(1);
        EditableListPanel.editableList(this.title, this.items, this.label, this.icon, this.onSelect, this.onLongPress, this.onEdit, this.trailing, this.onDelete, composer, changed, this.flags);
        return Unit.INSTANCE;
    }
}
