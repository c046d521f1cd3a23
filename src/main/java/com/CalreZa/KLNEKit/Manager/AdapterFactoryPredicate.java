/*
 * Wraps a captured Tailscale adapter factory as a one-argument function that forwards its argument
 * to one of three KLPolicyManager checks, chosen by kind, and returns that check's result
 * unchanged.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Function1;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory;
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLTailscaleAdapterFactory;

import java.util.Map;

public final class AdapterFactoryPredicate implements Function1 {
    public final int kind;
    public final KLTailscaleAdapterFactory factory;

    public AdapterFactoryPredicate(KLTailscaleAdapterFactory factory, int kind) {
        this.kind = kind;
        this.factory = factory;
    }

    @Override
    public Object invoke(Object arg) {
        // Kind 0 expects a Map.Entry argument, while kind 1 and every other value expect a
        // KLAdapterFactory; a mismatched argument fails with ClassCastException at the cast.
        switch (kind) {
            case 0: return KLPolicyManager.isTailscaleEntry(factory, (Map.Entry) arg);
            case 1: return KLPolicyManager.isSameAsTailscaleFactory(factory, (KLAdapterFactory) arg);
            default: return KLPolicyManager.isTailscaleFactoryIdentical(factory, (KLAdapterFactory) arg);
        }
    }
}
