/*
 * Keeps the arguments for an editable list panel and, when invoked with a composer, draws that
 * panel from them. All values are fixed at construction, so each invocation draws the same panel
 * inputs.
 */
package app.proxy.editor;

import di.Function0;
import di.Function1;
import di.Function2;
import java.util.List;
import oh.Unit;
import u0.Composer;

public final class ConfigWriteAction implements Function2 {
    public final String title;
    public final List items;
    public final String subtitle;
    public final Function0 supplier;
    public final Function1 onSelect;
    public final Function1 onChange;
    public final Function2 handler;
    public final Function1 onClick;
    public final Function1 onDelete;
    public final Function1 onEdit;
    public final di.h_2 config;
    /**
     * The flags value has its lowest bit set before use, while mask is passed through to the panel
     * as given.
     */
    public final int flags;
    public final int mask;

    public ConfigWriteAction(String title, List items, String subtitle, Function0 supplier, Function1 onSelect, Function1 onChange, Function2 handler, Function1 onClick, Function1 onDelete, Function1 onEdit, di.h_2 config, int i, int i2) {
        this.title = title;
        this.items = items;
        this.subtitle = subtitle;
        this.supplier = supplier;
        this.onSelect = onSelect;
        this.onChange = onChange;
        this.handler = handler;
        this.onClick = onClick;
        this.onDelete = onDelete;
        this.onEdit = onEdit;
        this.config = config;
        this.flags = i;
        this.mask = i2;
    }

    @Override
    public Object invoke(Object composer, Object integer2) {
        ((Integer) integer2).intValue();
        // ORing with 1 forces the lowest bit on: captured flags 4 become 5, and 5 stays 5, before
        // the result goes through u0.b_2.A.
        int changed = u0.b_2.A(flags | 1);
        // The composer argument is cast here, so passing anything that is not a Composer throws
        // ClassCastException before drawing.
        FormComponents.EditableListPanel(title, items, subtitle, supplier, onSelect, onChange, handler, onClick, onDelete, onEdit, config, (Composer) composer, changed, mask);
        return Unit.a;
    }
}
