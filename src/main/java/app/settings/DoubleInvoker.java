/*
 * Function0 that runs action and then hands the stored value string to callback. Both switch
 * branches do the same, so mode never changes the outcome. If action throws, callback is not
 * reached.
 */
package app.settings;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class DoubleInvoker implements Function0 {
    public final int mode;
    public final Function0 action;
    public final Function1 callback;
    public final String value;

    public DoubleInvoker(int mode, String value, Function0 action, Function1 callback) {
        this.mode = mode;
        this.action = action;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                action.invoke();
                callback.invoke(value);
                break;
            default:
                action.invoke();
                callback.invoke(value);
                break;
        }
        return Unit.INSTANCE;
    }
}
