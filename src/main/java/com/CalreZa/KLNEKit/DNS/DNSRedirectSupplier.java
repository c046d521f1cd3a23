/*
 * No-argument task bundling a host, a DNS question, a local redirect and a DNS object for one of
 * two KLDNSManager routines: resolveHostRedirect1 when kind is 0 and resolveHostRedirect2
 * otherwise. All four references are fixed at construction and handed over in the order given, so
 * the routine sees exactly what the creator captured.
 */
package com.CalreZa.KLNEKit.DNS;

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost;

public final class DNSRedirectSupplier implements functions.Thunk {
    // Selects which body invoke() runs.
    public final int kind;
    public final KLHost host;
    public final KLDNSQuestion question;
    public final KLDNSManager.KLLocalRedirect redirect;
    public final KLDNSObject object;

    public DNSRedirectSupplier(KLHost host, KLDNSQuestion question, KLDNSManager.KLLocalRedirect redirect, KLDNSObject object, int kind) {
        this.kind = kind;
        this.host = host;
        this.question = question;
        this.redirect = redirect;
        this.object = object;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLDNSManager.resolveHostRedirect1(this.host, this.question, this.redirect, this.object);
            default:
                return KLDNSManager.resolveHostRedirect2(this.host, this.question, this.redirect, this.object);
        }
    }
}
