/*
 * Pair of state updates selected by kind. Kind 0 sets the state to an empty string when reset is
 * true. Kind 1 sets an ActivationState state from OtherDevices back to Main when reset is false.
 * create copies reset and state into a fresh instance of the same kind bound to the new
 * completion. invoke builds that instance through create, runs its invokeSuspend once with
 * nh.x_2.a and returns nh.x_2.a.
 */
package app.license;

import app.ui5.ActivationState;
import app.util2.DraftFormKt;

public final class DeviceSelectionCoroutine extends uh.i implements ci.e_2 {
    public final int kind;
    public final boolean reset;
    public final u0.v0_2 state;

    public DeviceSelectionCoroutine(boolean reset, u0.v0_2 state, sh.c_2 completion, int i) {
        super(2, completion);
        // kind selects the branch in every switch below, and any value other than 0 behaves like
        // 1.
        kind = i;
        this.reset = reset;
        this.state = state;
    }

    @Override
    public final sh.c_2 create(Object result, sh.c_2 completion) {
        switch (kind) {
            case 0: {
                u0.v0_2 state = this.state;
                return new DeviceSelectionCoroutine(reset, state, completion, 0);
            }
            default: {
                u0.v0_2 state = this.state;
                return new DeviceSelectionCoroutine(reset, state, completion, 1);
            }
        }
    }

    @Override
    public final Object invoke(Object scope, Object second) {
        switch (kind) {
            case 0: {
                // The casts require the first argument to be an mi.u_2 and the second an sh.c_2,
                // otherwise a ClassCastException is thrown.
                final DeviceSelectionCoroutine function = (DeviceSelectionCoroutine) create((mi.u_2) scope, (sh.c_2) second);
                nh.x_2 unit = nh.x_2.a;
                // The value returned by invokeSuspend is ignored; invoke returns nh.x_2.a whatever
                // it was.
                function.invokeSuspend(unit);
                return unit;
            }
            default: {
                final DeviceSelectionCoroutine function = (DeviceSelectionCoroutine) create((mi.u_2) scope, (sh.c_2) second);
                nh.x_2 unit = nh.x_2.a;
                function.invokeSuspend(unit);
                return unit;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (kind) {
            case 0: {
                final th.a_2 lambdaMetaFactory = th.a_2.COROUTINE_SUSPENDED;
                // DraftFormKt.throwIfFailure sees result before any state is changed.
                DraftFormKt.throwIfFailure(result);
                final boolean reset = this.reset;
                final u0.v0_2 state = this.state;
                // Example: with reset true the state becomes the empty string; with reset false it
                // is left unchanged.
                if (reset) {
                    state.setValue("");
                }
                return nh.x_2.a;
            }
            default: {
                final th.a_2 lambdaMetaFactory = th.a_2.COROUTINE_SUSPENDED;
                DraftFormKt.throwIfFailure(result);
                final boolean reset = this.reset;
                final u0.v0_2 state = this.state;
                // The cast assumes this variant's state holds an ActivationState. With reset true,
                // or with any value other than OtherDevices, nothing changes.
                if (!reset && ((ActivationState) state.getValue()) == ActivationState.OtherDevices) {
                    state.setValue(ActivationState.Main);
                }
                return nh.x_2.a;
            }
        }
    }
}
