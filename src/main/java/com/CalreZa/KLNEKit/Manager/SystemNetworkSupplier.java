/*
 * Stateless supplier that, when invoked, returns either KLSystemNetworkManager's reset-provider
 * loader for kind 0 or its DNS expiry action for any other kind.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Thunk;

public final class SystemNetworkSupplier implements Thunk {
    public final int kind;

    public SystemNetworkSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0: return KLSystemNetworkManager.createResetProviderLoader();
            default: return KLSystemNetworkManager.createDnsExpireAction();
        }
    }
}
