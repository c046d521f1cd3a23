/*
 * Adapts an integer callback: each call stores the value into the held a1_2 state through i and
 * then calls MainActivity.r on the held activity, returning Unit.a; kind 0 and every other kind
 * behave the same.
 */
package app.ui;

import com.calreza.chute.MainActivity;
import di.Function1;
import oh.Unit;
import u0.a1_2;

public final class ActivityIntCallback implements Function1 {
    public final int kind;
    public final MainActivity activity;
    public final a1_2 state;

    public ActivityIntCallback(a1_2 intState, MainActivity mainActivity, int i) {
        this.kind = i;
        this.state = intState;
        this.activity = mainActivity;
    }

    @Override // di.Function1
    public final Object invoke(Object obj) {
        // The argument is unboxed as an Integer, so a non-Integer throws ClassCastException and
        // null throws NullPointerException before the state is touched.
        int value = (Integer) obj;
        switch (this.kind) {
            case 0:
                this.state.i(value);
                MainActivity.r(this.activity);
                return Unit.a;
            default:
                this.state.i(value);
                MainActivity.r(this.activity);
                return Unit.a;
        }
    }
}
