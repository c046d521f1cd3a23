/*
 * Defers one of six KLDNSManager steps that all take the same KLLocalRedirect, so a step for a
 * request can be queued and run later through invoke(). The object holds no other state, so the
 * same redirect can be wrapped several times with different kinds.
 */
package com.CalreZa.KLNEKit.DNS;

import di.a_2;

public final class LocalRedirectDispatch implements a_2 {
    // Selects which KLDNSManager call invoke() makes.
    public final int kind;
    public final KLDNSManager.KLLocalRedirect redirect;

    public LocalRedirectDispatch(KLDNSManager.KLLocalRedirect redirect, int kind) {
        this.kind = kind;
        this.redirect = redirect;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        KLDNSManager.KLLocalRedirect redirect = this.redirect;
        switch (kind) {
            case 0:
                return KLDNSManager.resolveDNSRequest(redirect);
            case 1:
                return KLDNSManager.queryDNSRequest4(redirect);
            case 2:
                return KLDNSManager.queryDNSRequestStart(redirect);
            case 3:
                return KLDNSManager.queryRedirectedRequest(redirect);
            case 4:
                return KLDNSManager.queryDNSRequestDispatch(redirect);
            // Kind 5 and any unmatched value.
            default:
                return KLDNSManager.processUpstreamResponse(redirect);
        }
    }
}
