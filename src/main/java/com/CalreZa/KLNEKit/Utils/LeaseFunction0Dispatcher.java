/*
 * Defers one operation on a captured runtime: feeding a packet through a lease, or the acquire
 * call with a config and a listener. The mode decides the types of first and second.
 */
package com.CalreZa.KLNEKit.Utils;

// Forwards invoke to the runtime call selected by mode.
public final class LeaseFunction0Dispatcher implements ci.Function0 {
    public final int mode;
    public final Object first;
    public final Object second;
    public final KLLwIPContextRuntime runtime;

    public LeaseFunction0Dispatcher(KLLwIPContextRuntime runtime, Object first, Object second, int mode) {
        this.mode = mode;
        this.runtime = runtime;
        this.first = first;
        this.second = second;
    }

    @Override // ci.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // In mode 0, first is the lease and second the packet bytes; in the default
                // branch, first is a config and second a listener.
                return KLLwIPContextRuntime.inputPacketForRuntime(this.runtime, (KLLwIPContextRuntime.Lease) this.first, (byte[]) this.second);
            default:
                return KLLwIPContextRuntime.acquireForRuntime(this.runtime, (KLLwIPContextConfig) this.first, (KLLwIPContextListener) this.second);
        }
    }
}
