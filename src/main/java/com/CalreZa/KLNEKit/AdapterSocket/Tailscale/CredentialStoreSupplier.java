/*
 * Defers a read or a removal of one key in a KLTailscaleCredentialStore by calling the static
 * DefaultImpls helpers with the store and the key.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

/* Deferred credential store call for one key; kind selects read or remove. */
public final class CredentialStoreSupplier implements di.a_2 {
    public final String key;
    public final KLTailscaleCredentialStore store;
    public final int kind;

    public CredentialStoreSupplier(KLTailscaleCredentialStore store, String key, int kind) {
        this.kind = kind;
        this.store = store;
        this.key = key;
    }

    @Override // di.a_2
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLTailscaleCredentialStore.DefaultImpls.readEntry(this.store, this.key);
            // Any kind other than 0 removes the entry, so an unexpected kind deletes rather than
            // reads.
            default:
                return KLTailscaleCredentialStore.DefaultImpls.removeEntry(this.store, this.key);
        }
    }
}
