/*
 * Defers one credential write as a Function0: the captured store, key type and value go unchanged
 * to the primary write when kind is 0 and to the legacy write for any other kind, and invoke()
 * returns that call's result.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.Function0;

public final class ButtonDefaults
implements Function0 {
    public final int kind;
    public final KLTailscaleMigratingCredentialStore store;
    public final KLTailscaleKeyType keyType;
    public final String value;

    public ButtonDefaults(KLTailscaleMigratingCredentialStore store, KLTailscaleKeyType keyType, String value, int kind) {
        this.kind = kind;
        this.store = store;
        this.keyType = keyType;
        this.value = value;
    }

    // The kind picks which captured store call runs; anything unknown writes to the legacy store.
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                return KLTailscaleMigratingCredentialStore.writeKeyToPrimary(this.store, this.keyType, this.value);
            }
        }
        return KLTailscaleMigratingCredentialStore.writeKeyToLegacy(this.store, this.keyType, this.value);
    }
}
