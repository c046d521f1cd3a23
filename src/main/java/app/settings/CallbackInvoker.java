package app.settings;

import ci.Function0;
import ci.Function2;
import ki.n_2;
import ki.u_2;
import nh.Unit;
import u0.MutableState;

/**
 * Both states are read when invoke runs, not when the object is built. Each read is passed through
 * n_2.t0 first.
 */
public final class CallbackInvoker implements Function0 {
    public final int mode;
    public final Function2 callback;
    public final MutableState keyState;
    public final MutableState valueState;

    public CallbackInvoker(Function2 function2, MutableState keyState, MutableState mutableState, int i) {
        this.mode = i;
        this.callback = function2;
        this.keyState = keyState;
        this.valueState = mutableState;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                String obj = n_2.t0((String) keyState.getValue()).toString();
                String obj2 = n_2.t0((String) valueState.getValue()).toString();
                callback.invoke(obj, obj2);
                break;
            default:
                String obj3 = n_2.t0((String) keyState.getValue()).toString();
                // If u_2.x returns null for the value text, 86400 is passed in its place.
                Integer parsed = u_2.x((String) valueState.getValue());
                callback.invoke(obj3, Integer.valueOf(parsed != null ? parsed.intValue() : 86400));
                break;
        }
        return Unit.a;
    }
}
