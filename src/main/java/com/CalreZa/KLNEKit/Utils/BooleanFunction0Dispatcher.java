/*
 * Wraps one of three deferred actions behind a single no-argument function. The mode picks both
 * the cast applied to target and what flag does. All fields are final, so the same instance takes
 * the same branch on every call.
 */
package com.CalreZa.KLNEKit.Utils;

import ci.Function1;

import nh.Unit;

// Forwards invoke to the call selected by mode, passing or checking the flag.
public final class BooleanFunction0Dispatcher implements ci.Function0 {
    public final int mode;
    public final boolean flag;
    public final Object target;

    public BooleanFunction0Dispatcher(int mode, Object target, boolean flag) {
        this.mode = mode;
        this.flag = flag;
        this.target = target;
    }

    @Override // ci.Function0
    public final Object invoke() {
        int mode = this.mode;
        Object target = this.target;
        boolean flag = this.flag;
        // Any mode other than 0 or 1 falls to the default branch, so target must then be an
        // EventSink, or the cast throws ClassCastException.
        switch (mode) {
            case 0:
                Function1 function = (Function1) target;
                return KLLwIPNative.invokeNativeCall(flag, function);
            case 1:
                ci.Function0 block = (ci.Function0) target;
                // The block runs only when flag is false; with flag true this branch does nothing
                // and still returns Unit.INSTANCE.
                if (!flag) {
                    block.invoke();
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            default:
                uf.EventSink eventSink = (uf.EventSink) target;
                if (flag) {
                    // With flag true, getClass on a null eventSink throws NullPointerException, so
                    // a null target fails here; with flag false the target is not touched before
                    // the result is built.
                    eventSink.getClass();
                }
                return u0.b_2.u(Boolean.FALSE);
        }
    }
}
