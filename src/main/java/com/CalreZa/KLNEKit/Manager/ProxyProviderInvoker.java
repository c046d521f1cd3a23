/*
 * Captures a proxy provider so its refresh can be started with only a Function2 completion. Kind 0
 * goes through the policy path and any other kind through the downloader path; the result of the
 * refresh call is returned unchanged.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Function1;
import functions.Function2;

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider;

public final class ProxyProviderInvoker implements Function1 {
    public final int kind;
    public final KLProxyProvider provider;

    public ProxyProviderInvoker(KLProxyProvider provider, int kind) {
        this.kind = kind;
        this.provider = provider;
    }

    @Override
    public Object invoke(Object completion) {
        switch (kind) {
            case 0: return KLPolicyManager.refreshProxyProviderViaPolicy(provider, (Function2) completion);
            default: return KLPolicyManager.refreshProxyProviderViaDownloader(provider, (Function2) completion);
        }
    }
}
