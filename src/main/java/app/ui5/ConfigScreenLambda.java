/*
 * Defers a ConfigScreen composition: the constructor captures every argument ConfigScreen needs,
 * and invoke passes them back in declaration order together with the Composer it is called with.
 * The incoming changed value is unboxed but not used. ConfigScreen instead receives
 * ComposeUtils.updateChangedFlags(1) on each call, so the flags it sees never depend on the
 * caller. All captured values are final fields, so rendering with different values needs a new
 * instance.
 */
package app.ui5;

import java.util.List;

import components.ConfigScreenKt;

import functions.Function0;
import functions.Function1;
import functions.Function2;

import model.ThemeState;

import runtime.ComposeUtils;
import runtime.Composer;

import kotlin.Unit;

public final class ConfigScreenLambda implements Function2 {
    public final int level;
    public final int count;
    public final boolean enabled;
    public final boolean expanded;
    public final Function1 onClick;
    public final Function1 onLongClick;
    public final boolean visible;
    public final boolean checked;
    public final boolean loading;
    public final boolean active;
    public final Function1 onDismiss;
    public final List items;
    public final boolean showHeader;
    public final boolean dense;
    public final String title;
    public final int iconRes;
    public final Function1 onSelect;
    public final boolean selectable;
    public final String subtitle;
    public final int position;
    public final WebConsoleInfo state;
    public final boolean dismissible;
    public final Function1 onToggle;
    public final Function1 onRetry;
    public final Function0 onBack;
    public final ThemeState theme;
    public final Function0 onConfirm;
    public final boolean confirmed;
    public final Function0 onCancel;

    /**
     * Takes a trailing flags int that is not kept in any field. Every other parameter lands in the
     * field of the same name, in order.
     */
    public ConfigScreenLambda(int level, int count, boolean enabled, boolean expanded, Function1 onClick, Function1 onLongClick, boolean visible, boolean checked, boolean loading, boolean active, Function1 onDismiss, List items, boolean showHeader, boolean dense, String title, int iconRes, Function1 onSelect, boolean selectable, String subtitle, int position, WebConsoleInfo state, boolean dismissible, Function1 onToggle, Function1 onRetry, Function0 onBack, ThemeState theme, Function0 onConfirm, boolean confirmed, Function0 onCancel, int flags) {
        this.level = level;
        this.count = count;
        this.enabled = enabled;
        this.expanded = expanded;
        this.onClick = onClick;
        this.onLongClick = onLongClick;
        this.visible = visible;
        this.checked = checked;
        this.loading = loading;
        this.active = active;
        this.onDismiss = onDismiss;
        this.items = items;
        this.showHeader = showHeader;
        this.dense = dense;
        this.title = title;
        this.iconRes = iconRes;
        this.onSelect = onSelect;
        this.selectable = selectable;
        this.subtitle = subtitle;
        this.position = position;
        this.state = state;
        this.dismissible = dismissible;
        this.onToggle = onToggle;
        this.onRetry = onRetry;
        this.onBack = onBack;
        this.theme = theme;
        this.onConfirm = onConfirm;
        this.confirmed = confirmed;
        this.onCancel = onCancel;
    }

    /**
     * Both casts run before anything is drawn. A composerArg that is not a Composer, or a
     * changedArg that is not an Integer, throws ClassCastException, and a null changedArg fails
     * when it is unboxed.
     */
    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        ((Integer) changedArg).intValue();
        // Many of the 29 captured values share a type (booleans, Function1 and Function0
        // callbacks). The argument order here must therefore match ConfigScreen's parameter order
        // exactly, because a swap would compile and silently wire the wrong callback or flag.
        ConfigScreenKt.ConfigScreen(this.level, this.count, this.enabled, this.expanded, this.onClick, this.onLongClick, this.visible, this.checked, this.loading, this.active, this.onDismiss, this.items, this.showHeader, this.dense, this.title, this.iconRes, this.onSelect, this.selectable, this.subtitle, this.position, this.state, this.dismissible, this.onToggle, this.onRetry, this.onBack, this.theme, this.onConfirm, this.confirmed, this.onCancel, composer, ComposeUtils.updateChangedFlags(1));
        return Unit.INSTANCE;
    }
}
