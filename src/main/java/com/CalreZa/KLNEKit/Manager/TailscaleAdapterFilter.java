/*
 * Binds a KLTailscaleAdapterFactory to one of three KLPolicyManager helpers for a one-argument
 * invoke. Kind 0 takes a Map.Entry and calls tailscaleEntryFilter; kind 1 takes a KLAdapterFactory
 * and calls tailscaleFactoryFilter; any other kind also takes a KLAdapterFactory and calls
 * tailscaleFactoryRemoveFilter.
 */
package com.CalreZa.KLNEKit.Manager;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory;
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLTailscaleAdapterFactory;

import java.util.Map;

public final class TailscaleAdapterFilter implements di.c_2 {
    public final int kind;
    public final KLTailscaleAdapterFactory factory;

    public TailscaleAdapterFilter(KLTailscaleAdapterFactory factory, int kind) {
        this.kind = kind;
        this.factory = factory;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.kind) {
            case 0: {
                return KLPolicyManager.tailscaleEntryFilter(this.factory, (Map.Entry)object);
            }
            case 1: {
                return KLPolicyManager.tailscaleFactoryFilter(this.factory, (KLAdapterFactory)object);
            }
        }
        return KLPolicyManager.tailscaleFactoryRemoveFilter(this.factory, (KLAdapterFactory)object);
    }
}
