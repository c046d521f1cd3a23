/*
 * Supplier-style a_2 whose invoke builds a QUIC socket on demand: kind 0 yields the reset variant,
 * and any other kind yields the standard one.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC;

import ci.a_2;

public final class KLQUICProviderSupplier implements a_2 {
    public final int kind;
    public KLQUICProviderSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: return KLQUICSocketProvider.createResetKwikSocket();
            default: return KLQUICSocketProvider.createKwikSocket();
        }
    }
}
