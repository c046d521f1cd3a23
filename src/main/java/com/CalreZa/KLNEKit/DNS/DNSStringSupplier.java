/*
 * No-argument task that passes two stored strings, in order, to KLDNSManager. It calls
 * stringPairTask1 when kind is 0 or stringPairTask2 for any other kind, and returns the result.
 */
package com.CalreZa.KLNEKit.DNS;

public final class DNSStringSupplier implements functions.Thunk {
    // Selects which body invoke() runs.
    public final int kind;
    public final String first;
    public final String second;

    public DNSStringSupplier(String first, String second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLDNSManager.stringPairTask1(this.first, this.second);
            default:
                return KLDNSManager.stringPairTask2(this.first, this.second);
        }
    }
}
