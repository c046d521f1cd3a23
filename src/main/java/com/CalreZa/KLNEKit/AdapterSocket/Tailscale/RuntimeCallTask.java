/*
 * Defers a call into KLTailscaleLwIPRuntime with four int arguments so it can run later as a
 * no-argument a_2 call. Kind 0 calls runPrimaryCall and any other kind calls runSecondaryCall.
 * Both receive the runtime followed by first, second, third and fourth in that order, and invoke
 * returns whatever the runtime call returns.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

public final class RuntimeCallTask
implements di.a_2 {
    public final int kind;
    public final KLTailscaleLwIPRuntime runtime;
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;

    public RuntimeCallTask(KLTailscaleLwIPRuntime runtime, int first, int second, int third, int fourth, int kind) {
        this.kind = kind;
        this.runtime = runtime;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default: {
                int value = this.third;
                int last = this.fourth;
                return KLTailscaleLwIPRuntime.runSecondaryCall(this.runtime, this.first, this.second, value, last);
            }
            case 0: 
        }
        int value = this.third;
        int last = this.fourth;
        return KLTailscaleLwIPRuntime.runPrimaryCall(this.runtime, this.first, this.second, value, last);
    }
}
