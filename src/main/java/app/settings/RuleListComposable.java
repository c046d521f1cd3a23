/*
 * Composable wrapper holding everything FormComponents.ListEditor needs for a rule list: title,
 * items, subtitle, six callbacks and a Lambda5, plus two ints. Each invoke forwards them to
 * ListEditor with the composer and returns Unit.INSTANCE.
 */
package app.settings;

import app.base.Unit;
import app.functions.Function1;
import app.functions.Function2;
import app.functions.Lambda5;
import app.functions.Thunk;
import app.runtime.ComposeUtils;
import app.runtime.Composer;

import java.util.List;

public final class RuleListComposable implements Function2 {
    public final String title;
    public final List items;
    public final String subtitle;
    public final Thunk action;
    public final Function1 onSelect;
    public final Function1 onLongPress;
    public final Function2 content;
    public final Function1 onEdit;
    public final Function1 onDelete;
    public final Function1 onToggle;
    public final Lambda5 model;
    /**
     * ORed with 1 before updateChangedFlags on every call, so the lowest bit always reaches
     * ListEditor set; a mask of 6 is sent as updateChangedFlags(7).
     */
    public final int mask;
    /**
     * Passed through unchanged as ListEditor's last argument, after the updated flags.
     */
    public final int index;

    public RuleListComposable(String str, List list, String str2, Thunk thunk, Function1 function1, Function1 function12, Function2 function2, Function1 function13, Function1 function14, Function1 function15, Lambda5 lambda5, int i, int i2) {
        this.title = str;
        this.items = list;
        this.subtitle = str2;
        this.action = thunk;
        this.onSelect = function1;
        this.onLongPress = function12;
        this.content = function2;
        this.onEdit = function13;
        this.onDelete = function14;
        this.onToggle = function15;
        this.model = lambda5;
        this.mask = i;
        this.index = i2;
    }

    @Override
    public final Object invoke(Object composer, Object obj2) {
        Composer composer2 = (Composer) composer;
        ((Integer) obj2).intValue();
        FormComponents.ListEditor(this.title, this.items, this.subtitle, this.action, this.onSelect, this.onLongPress, this.content, this.onEdit, this.onDelete, this.onToggle, this.model, composer2, ComposeUtils.updateChangedFlags(this.mask | 1), this.index);
        return Unit.INSTANCE;
    }
}
