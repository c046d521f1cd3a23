/*
 * No-argument task that passes a local redirect, a DNS object and a Thunk supplier to
 * KLDNSManager. It calls redirectWithSupplier1 for kind 0 and redirectWithSupplier2 otherwise. All
 * three references are final and passed unchanged, so invoking twice makes the same call twice
 * with the same objects.
 */
package com.CalreZa.KLNEKit.DNS;

public final class DNSRedirectObjectSupplier implements functions.Thunk {
    // Selects which body invoke() runs.
    public final int kind;
    public final KLDNSManager.KLLocalRedirect redirect;
    public final KLDNSObject object;
    public final functions.Thunk supplier;

    public DNSRedirectObjectSupplier(KLDNSManager.KLLocalRedirect redirect, KLDNSObject object, functions.Thunk supplier, int kind) {
        this.kind = kind;
        this.redirect = redirect;
        this.object = object;
        this.supplier = supplier;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLDNSManager.redirectWithSupplier1(this.redirect, this.object, this.supplier);
            default:
                return KLDNSManager.redirectWithSupplier2(this.redirect, this.object, this.supplier);
        }
    }
}
