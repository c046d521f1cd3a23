/*
 * Function2 content block that stores five boolean flags and five callbacks. When invoked with a
 * Composer and an Integer, it passes all ten unchanged, in constructor order, to
 * FormRows.ConfigToggleRow and then returns Unit.INSTANCE.
 */
package app.ui5;

import app.util2.FormRows;
import ci.Function0;
import ci.Function1;
import ci.Function2;
import nh.Unit;
import u0.Composer;
import u0.b_2;

public final class ConfigToggleContent implements Function2
{
    public final boolean enabled;
    public final boolean readOnly;
    public final boolean expanded;
    public final boolean showIcon;
    public final boolean isDefault;
    public final Function1 onSelect;
    public final Function1 onChange;
    public final Function1 onDelete;
    public final Function1 onEdit;
    public final Function0 onDismiss;

    public ConfigToggleContent(
            boolean enabled, boolean readOnly, boolean expanded, boolean showIcon, boolean isDefault,
            Function1 onSelect, Function1 onChange, Function1 onDelete, Function1 onEdit, Function0 onDismiss,
            int mask
    )
    {
        this.enabled = enabled;
        this.readOnly = readOnly;
        this.expanded = expanded;
        this.showIcon = showIcon;
        this.isDefault = isDefault;
        this.onSelect = onSelect;
        this.onChange = onChange;
        this.onDelete = onDelete;
        this.onEdit = onEdit;
        this.onDismiss = onDismiss;
    }

    @Override
    public final Object invoke(Object o, Object intValue)
    {
        // The first argument must be a Composer. The second is cast to Integer only so that a null
        // or wrong value fails before the row is drawn; its value is never passed on.
        Composer composer = (Composer)o;
        ((Integer)intValue).getClass();
        // Arguments are positional, so swapping two Function1 callbacks still compiles but
        // connects the wrong handlers. The last argument is always b_2.C(1), not a value taken
        // from the incoming integer.
        FormRows.ConfigToggleRow(
                this.enabled,
                this.readOnly,
                this.expanded,
                this.showIcon,
                this.isDefault,
                this.onSelect,
                this.onChange,
                this.onDelete,
                this.onEdit,
                this.onDismiss,
                composer,
                b_2.C(1)
        );
        return Unit.INSTANCE;
    }
}
