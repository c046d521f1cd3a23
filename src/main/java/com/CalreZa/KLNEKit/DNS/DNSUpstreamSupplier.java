/*
 * No-argument task whose two constructors fix the kind, and both keep a host and port. One stores
 * an upstream transport and a name string for KLDNSManager.connectUpstream. The other stores a
 * local redirect and a DNS object for redirectToHost.
 */
package com.CalreZa.KLNEKit.DNS;

public final class DNSUpstreamSupplier implements functions.Thunk {
    // Selects which body invoke() runs.
    public final int kind;
    /**
     * transport and name are shared slots: transport holds the upstream transport or the local
     * redirect, and name holds a String or a KLDNSObject, matching kind 0 or 1.
     */
    public final Object transport;
    public final String host;
    public final int port;
    public final Object name;

    public DNSUpstreamSupplier(KLDNSManager.KLDNSUpstreamTransport kLDNSUpstreamTransport, String host, int port, String name) {
        this.kind = 0;
        this.transport = kLDNSUpstreamTransport;
        this.host = host;
        this.port = port;
        this.name = name;
    }

    public DNSUpstreamSupplier(KLDNSManager.KLLocalRedirect kLLocalRedirect, KLDNSObject kLDNSObject, String host, int port) {
        this.kind = 1;
        this.transport = kLLocalRedirect;
        this.name = kLDNSObject;
        this.host = host;
        this.port = port;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLDNSManager.connectUpstream((KLDNSManager.KLDNSUpstreamTransport) this.transport, this.host, this.port, (String) this.name);
            default:
                return KLDNSManager.redirectToHost((KLDNSManager.KLLocalRedirect) this.transport, (KLDNSObject) this.name, this.host, this.port);
        }
    }
}
