package app.ui5;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Passes the first value of {@link #valueHolder} to {@link #callback}.
 */
public final class InvokeDelegate implements Function0 {

    /** Function to invoke with the held value. */
    public final Function1 callback;

    /** Pair whose first value is read on every call. */
    public final Pair valueHolder;

    /** Kind index; every kind behaves the same. */
    public final int kind;

    /** Creates a new delegate with the supplied inner function and value holder. */
    public InvokeDelegate(Function1 callback, Pair valueHolder, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.valueHolder = valueHolder;
    }

    @Override
    public Object invoke() {
        // All kinds behave the same; any kind value takes one of these identical paths.
        switch (kind) {
            case 0: {
                // Null is forwarded unchanged.
                Object v = valueHolder.getFirst();
                callback.invoke(v);
                break;
            }
            case 1: {
                Object v = valueHolder.getFirst();
                callback.invoke(v);
                break;
            }
            default: {
                Object v = valueHolder.getFirst();
                callback.invoke(v);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
