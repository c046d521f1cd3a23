/*
 * Wraps a KLProxyProvider for a one-argument invoke: kind 0 hands the provider and argument to
 * KLPolicyManager.adaptProvider, and every other kind to adaptProviderFallback.
 */
package com.CalreZa.KLNEKit.Manager;

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider;

import di.e_2;

public final class ProxyProviderFunction implements di.c_2 {
    public final int kind;
    public final KLProxyProvider provider;

    public ProxyProviderFunction(KLProxyProvider provider, int kind) {
        this.kind = kind;
        this.provider = provider;
    }

    @Override
    public final Object invoke(Object object) {
        // The argument is cast before the call, so a value of the wrong type fails here with
        // ClassCastException.
        switch (this.kind) {
            case 0: {
                return KLPolicyManager.adaptProvider(this.provider, (e_2)object);
            }
        }
        return KLPolicyManager.adaptProviderFallback(this.provider, (e_2)object);
    }
}
