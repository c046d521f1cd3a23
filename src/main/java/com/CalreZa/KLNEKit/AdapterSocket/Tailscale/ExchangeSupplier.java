/*
 * Defers one DNS exchange as a Supplier: get() hands the captured callback and payload to
 * exchangeQuery when kind is 0 and to the fallback for any other kind.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.Function1;

import java.util.function.Supplier;

public final class ExchangeSupplier implements Supplier {
    public final int kind;
    public final Function1 callback;
    /**
     * The caller's array is stored as is, so changes made to it before get() runs are what gets
     * sent.
     */
    public final byte[] payload;

    public ExchangeSupplier(Function1 callback, byte[] payload, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.payload = payload;
    }

    // The kind picks which captured exchange runs; anything unknown uses the fallback.
    @Override
    public final Object get() {
        switch (this.kind) {
            case 0: {
                return KLTailscaleExitDNS.exchangeQuery(this.callback, this.payload);
            }
        }
        return KLTailscaleExitDNS.exchangeQueryFallback(this.callback, this.payload);
    }
}
