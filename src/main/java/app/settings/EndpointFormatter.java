/*
 * Builds one joined string from two state holders and passes it to the callback each time the
 * thunk is invoked. The variant chosen at construction decides the separator and which side is
 * trimmed.
 */
package app.settings;

import core.Unit;
import functions.Function1;
import functions.Thunk;
import runtime.MutableState;
import text.StringUtils;

public final class EndpointFormatter implements Thunk {
    public final int variant;
    public final Function1 callback;
    public final MutableState firstState;
    public final MutableState secondState;

    public EndpointFormatter(Function1 function1, MutableState mutableState, MutableState mutableState2, int i) {
        this.variant = i;
        this.callback = function1;
        this.firstState = mutableState;
        this.secondState = mutableState2;
    }

    @Override
    public final Object invoke() {
        MutableState mutableState = this.secondState;
        MutableState mutableState2 = this.firstState;
        Function1 function1 = this.callback;
        // Variant 0 trims the first value and joins with a colon, so " host " and "8080" give
        // "host:8080". Any other variant trims only the second and joins with a comma, so "a" and
        // " b " give "a,b".
        switch (this.variant) {
            case 0:
                // Both holders must contain Strings, or the casts throw ClassCastException before
                // the callback runs.
                String trimmed = StringUtils.trim((String) mutableState2.getValue()).toString();
                function1.invoke(trimmed + ":" + (String) mutableState.getValue());
                return Unit.INSTANCE;
            default:
                function1.invoke((String) mutableState2.getValue() + "," + StringUtils.trim((String) mutableState.getValue()).toString());
                return Unit.INSTANCE;
        }
    }
}
