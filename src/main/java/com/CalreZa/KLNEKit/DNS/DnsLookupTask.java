/*
 * Bundles the state of one DNS request, namely its id, redirect, host, upstream, detail text,
 * question and raw bytes, so that performLookupTask or queryDoHRequest can be called with it
 * later. The two constructors differ only in what fills source and in the kind they set, and
 * invoke() casts source back to match that kind.
 */
package com.CalreZa.KLNEKit.DNS;

import di.a_2;

public final class DnsLookupTask implements a_2 {
    // Selects which KLDNSManager call invoke() makes.
    public final int kind;
    public final int requestId;
    // The Error for kind 0, the upstream options for kind 1.
    public final Object source;
    /**
     * Raw bytes passed through untouched to whichever call runs.
     */
    public final byte[] data;
    public final KLDNSManager.KLLocalRedirect redirect;
    public final String host;
    public final String upstream;
    public final String detail;
    public final KLDNSQuestion question;

    /**
     * Kind 0: source holds the Error, and invoke() passes every field back in this same parameter
     * order.
     */
    public DnsLookupTask(int requestId, KLDNSManager.KLLocalRedirect redirect, String host, String upstream, String detail, KLDNSQuestion question, byte[] data, Error error) {
        this.kind = 0;
        this.requestId = requestId;
        this.source = error;
        this.data = data;
        this.redirect = redirect;
        this.host = host;
        this.upstream = upstream;
        this.detail = detail;
        this.question = question;
    }

    /**
     * Kind 1: source holds the upstream options, which invoke() passes first, ahead of the raw
     * bytes.
     */
    public DnsLookupTask(KLDNSManager.KLDNSUpstreamOptions upstreamOptions, byte[] data, int requestId, KLDNSManager.KLLocalRedirect redirect, String host, String upstream, String detail, KLDNSQuestion question) {
        this.kind = 1;
        this.source = upstreamOptions;
        this.data = data;
        this.requestId = requestId;
        this.redirect = redirect;
        this.host = host;
        this.upstream = upstream;
        this.detail = detail;
        this.question = question;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLDNSManager.performLookupTask(this.requestId, this.redirect, this.host, this.upstream, this.detail, this.question, this.data, (Error) this.source);
            default:
                return KLDNSManager.queryDoHRequest((KLDNSManager.KLDNSUpstreamOptions) this.source, this.data, this.requestId, this.redirect, this.host, this.upstream, this.detail, this.question);
        }
    }
}
