/*
 * Runs a no-argument callback and then passes a fixed message to a one-argument callback,
 * returning Kotlin's Unit.
 */
package app.proxy.editor;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class SequencedInvoker implements Function0 {
    public final Function0 first;
    public final Function1 second;
    public final String message;
    public final int variant;

    public SequencedInvoker(int variant, String message, Function0 first, Function1 second) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.message = message;
    }

    @Override
    public Object invoke() {
        // Every variant value takes the same path: first runs before second, so second gets the
        // message only after first returns, and if first throws, second is skipped.
        switch (variant) {
            case 0:
                first.invoke();
                second.invoke(message);
                break;
            default:
                first.invoke();
                second.invoke(message);
                break;
        }
        return Unit.INSTANCE;
    }
}
