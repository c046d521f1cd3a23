/*
 * Binds a ChuteConfigurationDocument to a Function1. Calling invoke with no arguments hands the
 * stored document to the callback and returns Unit.INSTANCE.
 */
package app.ui;

import app.chute.core.ChuteConfigurationDocument;
import di.Function0;
import di.Function1;
import oh.Unit;

/**
 * Action that passes a fixed configuration document to a callback.
 */
public final class CallbackWithArgument implements Function0 {
    public final int kind;
    public final Function1 callback;
    public final ChuteConfigurationDocument argument;

    /**
     * kind comes last here, whereas CallbackAction takes it between the value and the callback.
     */
    public CallbackWithArgument(Function1 $callback, ChuteConfigurationDocument $argument, int kind) {
        this.kind = kind;
        this.callback = $callback;
        this.argument = $argument;
    }

    @Override
    public final Object invoke() {
        // All four branches, including default, pass the same document, so the kind value does not
        // change the outcome.
        switch (kind) {
            default:
                callback.invoke(argument);
                break;
            case 1:
                callback.invoke(argument);
                break;
            case 2:
                callback.invoke(argument);
                break;
            case 3:
                callback.invoke(argument);
                break;
        }
        return Unit.INSTANCE;
    }
}
