/*
 * Defers either a poll or a drain of one KLTailscaleLwIPRuntime and returns the handler's result.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

/* Deferred runtime call; kind selects which one. */
public final class LwIPRuntimeSupplier implements di.a_2 {
    public final KLTailscaleLwIPRuntime runtime;
    public final int kind;

    public LwIPRuntimeSupplier(KLTailscaleLwIPRuntime runtime, int kind) {
        this.kind = kind;
        this.runtime = runtime;
    }

    @Override // di.a_2
    public final Object invoke() {
        int res = this.kind;
        KLTailscaleLwIPRuntime runtime = this.runtime;
        switch (res) {
            case 0:
                return KLTailscaleLwIPRuntime.pollRuntime(runtime);
            // Only kind 0 polls. Every other kind, including negative values, drains.
            default:
                return KLTailscaleLwIPRuntime.drainRuntime(runtime);
        }
    }
}
