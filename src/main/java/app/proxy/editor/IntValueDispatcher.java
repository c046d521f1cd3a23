/*
 * Adapts a one-argument callback to a no-argument action: each invoke passes the stored int,
 * boxed, to callback and returns Unit.
 */
package app.proxy.editor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class IntValueDispatcher implements Function0 {
    public final Function1 callback;
    public final int value;

    public IntValueDispatcher(Function1 callback, int value) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        this.callback.invoke(Integer.valueOf(this.value));
        return Unit.INSTANCE;
    }
}
