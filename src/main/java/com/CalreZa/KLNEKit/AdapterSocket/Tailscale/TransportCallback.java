/*
 * Defers one credential store access by key as a Function0: kinds 0 and 1 read from the primary
 * and legacy stores, kind 2 removes from primary, and every other kind removes from legacy.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.Function0;

public final class TransportCallback implements Function0 {
    public final int kind;
    public final KLTailscaleMigratingCredentialStore store;
    public final String key;

    public TransportCallback(KLTailscaleMigratingCredentialStore store, String key, int kind) {
        this.kind = kind;
        this.store = store;
        this.key = key;
    }

    // The kind picks which captured store call runs.
    @Override
    public final Object invoke() {
        // Listing default first changes nothing; a value such as 3 or -1 still reaches
        // removeFromLegacy.
        switch (this.kind) {
            default: {
                return KLTailscaleMigratingCredentialStore.removeFromLegacy(this.store, this.key);
            }
            case 2: {
                return KLTailscaleMigratingCredentialStore.removeFromPrimary(this.store, this.key);
            }
            case 1: {
                return KLTailscaleMigratingCredentialStore.readFromLegacy(this.store, this.key);
            }
            case 0: {
                return KLTailscaleMigratingCredentialStore.readFromPrimary(this.store, this.key);
            }
        }
    }
}
