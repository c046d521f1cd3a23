/*
 * Renders a text input field through one of two composables chosen by kind. Both get the same
 * Function0 and Function1 along with the composer, and invoke returns Unit.INSTANCE.
 */
package app.ui;

import app.ui3.ConfigScreensKt;
import di.Function0;
import di.Function1;
import di.Function2;
import oh.Unit;
import runtime.Composer;
import runtime.ComposerUtils;

/**
 * Composable input field content; {@code kind} selects the screen it belongs to.
 */
public final class ConsumerFunction implements Function2 {
    public final int kind;
    public final Function0 callback;
    public final Function1 consumer;

    public ConsumerFunction(Function0 $callback, Function1 $consumer, int unused, int kind) {
        this.kind = kind;
        this.callback = $callback;
        this.consumer = $consumer;
    }

    @Override
    public final Object invoke(Object $composer, Object $changed) {
        // kind 0 selects ConfigInputField and passes 1 to updateChangedFlags. Any other value
        // falls to default and selects TextInputField with 7.
        switch (kind) {
            default:
                MainScreenKt.TextInputField(callback, consumer, (Composer) $composer, ComposerUtils.updateChangedFlags(7));
                break;
            case 0:
                ConfigScreensKt.ConfigInputField(callback, consumer, (Composer) $composer, ComposerUtils.updateChangedFlags(1));
                break;
        }
        return Unit.INSTANCE;
    }
}
