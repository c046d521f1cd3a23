/*
 * Binds a String to a Function1. Calling invoke with no arguments passes the stored string to the
 * callback and returns Unit.INSTANCE.
 */
package app.ui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * Action that passes a fixed string to a callback.
 */
public final class CallbackAction implements Function0 {
    public final int kind;
    public final Function1 callback;
    public final String value;

    public CallbackAction(String value, int kind, Function1 callback) {
        this.kind = kind;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        // All three branches make the same call, so any kind value has the same effect.
        switch (kind) {
            default:
                callback.invoke(value);
                break;
            case 1:
                callback.invoke(value);
                break;
            case 2:
                callback.invoke(value);
                break;
        }
        return Unit.INSTANCE;
    }
}
