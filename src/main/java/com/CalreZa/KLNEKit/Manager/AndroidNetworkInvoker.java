/*
 * Adapts one of two KLAndroidSystemNetworkProvider helpers into a one-argument function, binding
 * the provider and a captured argument so the caller supplies only the final value.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.jvm.functions.Function1;

public final class AndroidNetworkInvoker implements Function1 {
    public final int variant;
    public final KLAndroidSystemNetworkProvider provider;
    public final Object argument;

    public AndroidNetworkInvoker(KLAndroidSystemNetworkProvider provider, Object argument, int variant) {
        this.variant = variant;
        this.provider = provider;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object obj) {
        // Variant 0 goes to the router-IP helper; every other value, not just 1, goes to the
        // DNS-server helper.
        switch (this.variant) {
            case 0:
                return KLAndroidSystemNetworkProvider.routerIPForNetwork$lambda$3(this.provider, this.argument, obj);
            default:
                return KLAndroidSystemNetworkProvider.dnsServersForNetwork$lambda$5(this.provider, this.argument, obj);
        }
    }
}
