/*
 * No-argument task that hands its stored Function1 and byte array to KLDNSManager. It calls
 * deliverBytes1 when kind is 0 and deliverBytes2 for any other kind, and returns whatever that
 * call returns.
 */
package com.CalreZa.KLNEKit.DNS;

public final class DNSBytesSupplier implements functions.Thunk {
    // Selects which body invoke() runs.
    public final int kind;
    public final functions.Function1 function;
    public final byte[] data;

    public DNSBytesSupplier(functions.Function1 function1, byte[] bArr, int kind) {
        this.kind = kind;
        this.function = function1;
        this.data = bArr;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLDNSManager.deliverBytes1(this.function, this.data);
            default:
                return KLDNSManager.deliverBytes2(this.function, this.data);
        }
    }
}
