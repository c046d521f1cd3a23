/*
 * Wraps a one-argument callback and a fixed int into a no-argument function. Each time it runs, it
 * passes the boxed int to the callback and returns Unit.
 */
package app.settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class IntConsumerInvoker implements Function0 {
    public final Function1 callback;
    public final int value;

    public IntConsumerInvoker(Function1 callback, int value) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public Object invoke() {
        callback.invoke(Integer.valueOf(value));

        return Unit.INSTANCE;
    }
}
