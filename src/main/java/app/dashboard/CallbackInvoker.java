/*
 * Zero-argument action that passes a captured Connection2 to a Function1 callback.
 */
package app.dashboard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class CallbackInvoker implements Function0 {
    public final int variant;
    public final Function1 callback;
    public final Connection2 value;

    public CallbackInvoker(Function1 callback, Connection2 value, int variant) {
        this.variant = variant;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            // Variant 0 accepts a null callback and then does nothing. Every other variant calls
            // the callback directly and throws NullPointerException when it is null.
            case 0:
                Function1 function1 = this.callback;
                if (function1 != null) {
                    function1.invoke(this.value);
                }
                return Unit.INSTANCE;
            default:
                this.callback.invoke(this.value);
                return Unit.INSTANCE;
        }
    }
}
