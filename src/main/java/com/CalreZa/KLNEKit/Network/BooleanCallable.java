/*
 * Holds a boolean in a Function0 and passes it to one of two calls, chosen by selector.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.jvm.functions.Function0;
import app.ui5.ActivationState;

public final class BooleanCallable implements Function0 {
    public final int selector;
    public final boolean flag;

    // selector picks which captured lambda body invoke() runs.
    public BooleanCallable(boolean flag, int selector) {
        this.selector = selector;
        this.flag = flag;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            case 0:
                return KLAddressFamilyHealth.q(flag);
            // Every selector except 0 lands here: true maps to ActivationState.Activation and
            // false to ActivationState.Main.
            default:
                return u0.b_2.u(flag ? ActivationState.Activation : ActivationState.Main);
        }
    }
}
