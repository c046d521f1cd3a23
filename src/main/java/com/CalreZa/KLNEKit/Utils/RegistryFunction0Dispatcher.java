/*
 * Defers a change to a registry store under a key. Mode 0 replaces in the store, and every other
 * mode appends; both take the same store and key.
 */
package com.CalreZa.KLNEKit.Utils;

// Forwards invoke to the registry store call selected by mode.
public final class RegistryFunction0Dispatcher implements ci.Function0 {
    public final int mode;
    public final KLServerInfoRedactor.RegistryStore store;
    public final String key;

    public RegistryFunction0Dispatcher(KLServerInfoRedactor.RegistryStore store, String key, int mode) {
        this.mode = mode;
        this.store = store;
        this.key = key;
    }

    @Override // ci.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // Store and key are fixed at construction, so each pending change needs its own
                // instance.
                return KLServerInfoRedactor.replaceInStore(this.store, this.key);
            default:
                return KLServerInfoRedactor.appendToStore(this.store, this.key);
        }
    }
}
