/*
 * One-argument callback whose kind selects a KLDNSManager routine and how the stored value and
 * argument are cast. Kind 0 calls resolvePolicyRequest with a route and a policy request, and kind
 * 1 calls handleSyslibLookup with a local redirect and a syslib lookup. Kind 2 passes an ArrayList
 * and a KLHost to collectHost. Any other kind passes the argument as a String, placed first, with
 * the value as a List to matchInList.
 */
package com.CalreZa.KLNEKit.DNS;

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost;

import java.util.ArrayList;
import java.util.List;

public final class DNSListFunction implements functions.Function1 {
    // Selects which body invoke() runs.
    public final int kind;
    public final Object value;

    public DNSListFunction(int kind, Object obj) {
        this.kind = kind;
        this.value = obj;
    }

    @Override // functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return KLDNSManager.resolvePolicyRequest((KLDNSManager.KLUpstreamPolicyRoute) this.value, (KLDoHPolicyRequest) obj);
            case 1:
                return KLDNSManager.handleSyslibLookup((KLDNSManager.KLLocalRedirect) this.value, (KLDNSManager.KLSyslibLookup) obj);
            case 2:
                return KLDNSManager.collectHost((ArrayList) this.value, (KLHost) obj);
            default:
                return KLDNSManager.matchInList((String) obj, (List) this.value);
        }
    }
}
