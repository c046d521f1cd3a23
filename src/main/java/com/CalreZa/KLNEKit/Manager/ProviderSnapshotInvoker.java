/*
 * Binds a u0_2 value and a provider snapshot so that a KLRuleSetManager provider payload
 * conversion can later run with only a Function1 argument.
 */
package com.CalreZa.KLNEKit.Manager;

import androidx.lifecycle.u0_2;

import functions.Function1;

public final class ProviderSnapshotInvoker implements Function1 {
    public final int kind;
    public final u0_2 context;
    public final KLRuleSetManager.ProviderSnapshot snapshot;

    public ProviderSnapshotInvoker(u0_2 context, KLRuleSetManager.ProviderSnapshot snapshot, int kind) {
        this.kind = kind;
        this.context = context;
        this.snapshot = snapshot;
    }

    @Override
    public Object invoke(Object it) {
        // Kind 0 uses convertProviderPayload, kind 1 the stream variant and any other kind the
        // sink variant. All three receive the same captured pair plus the argument cast to
        // Function1.
        switch (kind) {
            case 0: return KLRuleSetManager.convertProviderPayload(context, snapshot, (Function1) it);
            case 1: return KLRuleSetManager.convertProviderPayloadFromStream(context, snapshot, (Function1) it);
            default: return KLRuleSetManager.convertProviderPayloadFromSink(context, snapshot, (Function1) it);
        }
    }
}
