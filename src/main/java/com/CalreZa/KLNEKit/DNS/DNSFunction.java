/*
 * One-argument callback pairing a stored Function2 with a context object. Kind 0 treats the
 * argument as a KLDoHPolicyRequest and the context as an upstream policy route for
 * KLDNSManager.routePolicyRequest. Any other kind treats the argument as a KLURLSessionResult and
 * the context as a byte array for KLDoHUtils.completeDataResult.
 */
package com.CalreZa.KLNEKit.DNS;

import com.CalreZa.KLNEKit.Network.KLURLSessionResult;

public final class DNSFunction implements functions.Function1 {
    // Selects which body invoke() runs.
    public final int kind;
    public final functions.Function2 function;
    public final Object context;

    public DNSFunction(functions.Function2 function, Object context, int kind) {
        this.kind = kind;
        this.function = function;
        this.context = context;
    }

    @Override // functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return KLDNSManager.routePolicyRequest(this.function, (KLDNSManager.KLUpstreamPolicyRoute) this.context, (KLDoHPolicyRequest) obj);
            default:
                return KLDoHUtils.completeDataResult(this.function, (byte[]) this.context, (KLURLSessionResult) obj);
        }
    }
}
