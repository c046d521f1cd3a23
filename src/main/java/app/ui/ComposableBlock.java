/*
 * Composable callback that redraws MainScreenKt.AnimatedMessage with the message, action, size,
 * changed bits and defaults it captured.
 */
package app.ui;

import functions.Function0;
import functions.Function2;
import lang.Unit;
import runtime.Composer;
import runtime.ComposerUtils;

public final class ComposableBlock implements Function2 {
    public final String message;
    public final Function0 action;
    public final float size;
    public final int changed;
    public final int defaults;

    @Override
    public final Object invoke(Object rawComposer, Object rawChanged) {
        // The casts only check the argument types. The incoming changed value is not forwarded.
        Composer composer = (Composer) rawComposer;
        ((Integer) rawChanged).getClass();
        // The captured changed bits are OR-ed with 1 before updateChangedFlags, so a stored 4 is
        // passed in as 5. The defaults value is passed unchanged.
        MainScreenKt.AnimatedMessage(this.message, this.action, this.size, composer, ComposerUtils.updateChangedFlags(this.changed | 1), this.defaults);
        return Unit.INSTANCE;
    }

    public ComposableBlock(String message, Function0 action, float size, int changed, int defaults) {
        this.message = message;
        this.action = action;
        this.size = size;
        this.changed = changed;
        this.defaults = defaults;
    }
}
