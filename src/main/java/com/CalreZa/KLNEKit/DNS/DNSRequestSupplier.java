/*
 * No-argument task that carries a port, a Function1, a byte array, a timeout and a request object
 * to one of two KLDNSManager senders. The constructor decides the branch. The one taking a
 * KLLocalDNSRequest sets kind 0, so invoke calls sendLocalRequest. The one taking a String sets
 * kind 1, so invoke calls sendUpstreamQuery.
 */
package com.CalreZa.KLNEKit.DNS;

public final class DNSRequestSupplier implements functions.Thunk {
    // Selects which body invoke() runs.
    public final int kind;
    public final int port;
    public final functions.Function1 function;
    public final byte[] data;
    public final int timeout;
    /**
     * Holds a KLLocalDNSRequest when kind is 0 and a String otherwise; invoke casts it to match.
     */
    public final Object request;

    public DNSRequestSupplier(byte[] data, String request, int port, functions.Function1 function, int timeout) {
        this.kind = 1;
        this.data = data;
        this.request = request;
        this.port = port;
        this.function = function;
        this.timeout = timeout;
    }

    public DNSRequestSupplier(int port, functions.Function1 function1, byte[] bArr, int timeout, KLDNSManager.KLLocalDNSRequest kLLocalDNSRequest) {
        this.kind = 0;
        this.port = port;
        this.function = function1;
        this.data = bArr;
        this.timeout = timeout;
        this.request = kLLocalDNSRequest;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLDNSManager.sendLocalRequest(this.port, this.function, this.data, this.timeout, (KLDNSManager.KLLocalDNSRequest) this.request);
            default:
                return KLDNSManager.sendUpstreamQuery(this.data, (String) this.request, this.port, this.function, this.timeout);
        }
    }
}
