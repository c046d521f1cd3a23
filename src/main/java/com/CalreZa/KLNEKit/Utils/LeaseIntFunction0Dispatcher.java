/*
 * Defers a TCP abort or close on a runtime for a given lease, passing an int and an Integer
 * captured at construction. It boxes the int result so that it fits the Object return type of the
 * function.
 */
package com.CalreZa.KLNEKit.Utils;

// Forwards invoke to the TCP abort or close selected by mode.
public final class LeaseIntFunction0Dispatcher implements ci.Function0 {
    public final int mode;
    public final KLLwIPContextRuntime.Lease lease;
    public final KLLwIPContextRuntime runtime;
    public final int first;
    public final Integer second;

    /**
     * Mode is the last parameter, after first and second, so callers must keep that order.
     */
    public LeaseIntFunction0Dispatcher(KLLwIPContextRuntime runtime, KLLwIPContextRuntime.Lease lease, int first, Integer second, int mode) {
        this.mode = mode;
        this.runtime = runtime;
        this.lease = lease;
        this.first = first;
        this.second = second;
    }

    @Override // ci.Function0
    public final Object invoke() {
        switch (this.mode) {
            // The braces give each branch its own scope, so both branches can declare their own
            // first and second locals.
            case 0: {
                int first = this.first;
                Integer second = this.second;
                return Integer.valueOf(KLLwIPContextRuntime.tcpAbortForRuntime(this.runtime, this.lease, first, second));
            }
            // Every mode other than 0 closes rather than aborts, with the same runtime, lease and
            // values.
            default: {
                int first = this.first;
                Integer second = this.second;
                return Integer.valueOf(KLLwIPContextRuntime.tcpCloseForRuntime(this.runtime, this.lease, first, second));
            }
        }
    }
}
