/*
 * Adapts a no-argument callback to a one-argument function that runs callback once per call,
 * whatever the mode or the flag's value, and returns the Kotlin Unit instance.
 */
package app.ui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class BooleanCallbackAdapter implements Function1 {
    public final int mode;
    public final Function0 callback;

    public BooleanCallbackAdapter(int mode, Function0 callback) {
        this.mode =mode;
        this.callback = callback;
    }

    /**
     * A null flag or a non-Boolean argument makes the cast throw before callback runs.
     */
    @Override
    public final Object invoke(Object flag) {
        ((Boolean) flag).booleanValue();
        switch (this.mode) {
            case 0:
                callback.invoke();
                break;
            default:
                callback.invoke();
                break;
        }

        return Unit.INSTANCE;
    }
}
