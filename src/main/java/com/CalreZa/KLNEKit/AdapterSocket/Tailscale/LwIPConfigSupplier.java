/*
 * Holds six arguments for one of two unrelated deferred calls, storing them in shared slots whose
 * meaning depends on which constructor set kind. Invoke casts the slots back and calls the
 * matching static handler.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import com.CalreZa.KLNEKit.DNS.Service.KLDNSQUICServer;

import di.a_2;

/* Deferred call for a netif setup (kind 0) or a DNS QUIC stream (kind 1). */
public final class LwIPConfigSupplier implements a_2 {
    public final Object first;
    public final Object second;
    public final int port;
    public final Object third;
    public final String name;
    public final int flag;
    public final int kind;

    /**
     * Kind 0 layout: first is the runtime, second is the connection, port is the index, third is
     * the netif config, name is the tag and flag is the response code.
     */
    public LwIPConfigSupplier(KLTailscaleLwIPRuntime runtime, KLTailscaleLwIPConnection connection, int index, KLTailscaleLwIPNetifConfig config, String tag, int responseCode) {
        this.kind = 0;
        this.first = runtime;
        this.second = connection;
        this.port = index;
        this.third = config;
        this.name = tag;
        this.flag = responseCode;
    }

    /**
     * Kind 1 layout: name is the method, first is the url, second is the server, port is the
     * status, third is the body and flag is the index match.
     */
    public LwIPConfigSupplier(String method, String url, KLDNSQUICServer server, int status, String body, int indexMatch) {
        this.kind = 1;
        this.name = method;
        this.first = url;
        this.second = server;
        this.port = status;
        this.third = body;
        this.flag = indexMatch;
    }

    @Override // di.a_2
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                KLTailscaleLwIPRuntime runtime = (KLTailscaleLwIPRuntime)this.first;
                KLTailscaleLwIPConnection connection = (KLTailscaleLwIPConnection)this.second;
                KLTailscaleLwIPNetifConfig netifConfig = (KLTailscaleLwIPNetifConfig)this.third;
                // Arguments go out in the constructor's own order, so port carries the index value
                // here.
                return KLTailscaleLwIPRuntime.configureConnectionNetif(runtime, connection, port, netifConfig, this.name, this.flag);
            default:
                String string1 = (String)this.first;
                KLDNSQUICServer server = (KLDNSQUICServer)this.second;
                String string2 = (String)this.third;
                // Name moves to the front here, matching the first parameter of its constructor.
                return KLDNSQUICServer.handleStreamResponse(this.name, string1, server, this.port, string2, this.flag);
        }
    }
}
