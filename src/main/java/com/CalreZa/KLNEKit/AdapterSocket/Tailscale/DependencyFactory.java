/*
 * Four-argument factory that casts its arguments to a String address, an Integer port, a Boolean
 * flag and a key pair, then returns createClient for them.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import di.g_2;

public final class DependencyFactory implements g_2 {
    @Override // di.g_2
    public final Object invoke(Object address, Object port, Object enabled, Object keyPair) {
        return KLTailscaleProductionDependencies.createClient((String) address, (Integer) port, (Boolean) enabled, (KLTailscaleKeyPair) keyPair);
    }
}
