/*
 * One-argument predicate bound to a reference UDP relay association, returning a boxed Boolean
 * from invoke.
 */
package com.CalreZa.KLNEKit.ProxyServer;

import callbacks.Function1;

public final class AssociationMatcher implements Function1 {
    public final KLSocks5UDPRelay.Association association;
    public final int mode;

    public AssociationMatcher(KLSocks5UDPRelay.Association association, int mode) {
        this.mode = mode;
        this.association = association;
    }

    @Override
    public final Object invoke(Object obj) {
        // Mode 0 tests with matchesAssociation, any other mode with matchesClientAddress; the
        // argument must be an Association or the cast throws ClassCastException.
        int i = this.mode;
        KLSocks5UDPRelay.Association association = this.association;
        KLSocks5UDPRelay.Association other = (KLSocks5UDPRelay.Association) obj;
        boolean matches = false;
        switch (i) {
            case 0:
                matches = KLSocks5UDPRelay.matchesAssociation(association, other);
                break;
            default:
                matches = KLSocks5UDPRelay.matchesClientAddress(association, other);
                break;
        }
        return matches;
    }
}
