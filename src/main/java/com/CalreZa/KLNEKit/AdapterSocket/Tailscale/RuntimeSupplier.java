/*
 * Defers one of three two-argument calls: closing a context state on a lwIP runtime, delivering a
 * frame through the DERP client helper, or applying transfer options to an engine. The field named
 * runtime is the first argument for every kind, even when it holds a function or an engine.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions;

import di.c_2;

/* Deferred call; kind selects the target type held in the two slots. */
public final class RuntimeSupplier implements di.a_2 {
    public final Object runtime;
    public final Object second;
    public final int kind;

    /**
     * Kind sits between the two objects in this parameter list, unlike most sibling constructors.
     */
    public RuntimeSupplier(Object first, int kind, Object second) {
        this.kind = kind;
        this.runtime = first;
        this.second = second;
    }

    @Override // di.a_2
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                KLTailscaleLwIPRuntime runtime = (KLTailscaleLwIPRuntime) this.runtime;
                return KLTailscaleLwIPRuntime.closeContextState(runtime, (KLTailscaleLwIPRuntime.ContextState) this.second);
            case 1:
                return KLTailscaleDERPClient.deliverFrame((c_2) this.runtime, (byte[]) this.second);
            default:
                return KLTailscaleEngine.Companion.applyTransferOptions((KLTailscaleEngine) this.runtime, (KLPolicyTransferOptions) this.second);
        }
    }
}
