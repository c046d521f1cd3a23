/*
 * Wraps one of two unrelated actions, chosen by mode: recording a last egress address string, or
 * shutting down a context runtime for testing. The target is cast to match that mode.
 */
package com.CalreZa.KLNEKit.Utils;

// Forwards invoke to the call selected by mode.
public final class Function0Dispatcher implements ci.Function0 {
    public final int mode;
    public final Object target;

    public Function0Dispatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override // ci.Function0
    public final Object invoke() {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            case 0:
                // Target must be a String or null here; any other type throws ClassCastException.
                return KLEgressIPDetector.setLastEgressIP((String) target);
            default:
                return KLLwIPContextRuntime.shutdownForTestingForRuntime((KLLwIPContextRuntime) target);
        }
    }
}
