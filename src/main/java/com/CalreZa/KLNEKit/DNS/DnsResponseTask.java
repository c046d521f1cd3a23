/*
 * Captures one upstream DNS exchange (redirect, host, domain, path, question, payload and an int
 * named timeout) and defers the KLDNSManager report on it. The first constructor pairs it with an
 * Error and sets mode 0 for the failure report; the second pairs it with upstream options and sets
 * mode 1 for the answer report. The shared context slot holds whichever of the two the mode needs.
 */
package com.CalreZa.KLNEKit.DNS;

import ci.Thunk;

public final class DnsResponseTask implements Thunk {
    // 0 reports an upstream failure, any other value an upstream answer.
    public final int mode;
    public final int timeout;
    public final Object context;
    public final byte[] payload;
    public final KLDNSManager.KLLocalRedirect redirect;
    public final String host;
    public final String domain;
    public final String path;
    public final KLDNSQuestion question;

    public DnsResponseTask(int timeout, KLDNSManager.KLLocalRedirect redirect, String host, String domain, String path, KLDNSQuestion question, byte[] payload, Error context) {
        this.mode = 0;
        this.timeout = timeout;
        this.context = context;
        this.payload = payload;
        this.redirect = redirect;
        this.host = host;
        this.domain = domain;
        this.path = path;
        this.question = question;
    }

    public DnsResponseTask(KLDNSManager.KLDNSUpstreamOptions context, byte[] payload, int timeout, KLDNSManager.KLLocalRedirect redirect, String host, String domain, String path, KLDNSQuestion question) {
        this.mode = 1;
        this.context = context;
        this.payload = payload;
        this.timeout = timeout;
        this.redirect = redirect;
        this.host = host;
        this.domain = domain;
        this.path = path;
        this.question = question;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            default:
                return KLDNSManager.upstreamAnswered((KLDNSManager.KLDNSUpstreamOptions)this.context, this.payload, this.timeout, this.redirect, this.host, this.domain, this.path, this.question);
            case 0:
                break;
        }
        // The failure call takes timeout first and the Error last, after the payload, while the
        // answer call takes the options first and timeout third.
        return KLDNSManager.upstreamFailed(this.timeout, this.redirect, this.host, this.domain, this.path, this.question, this.payload, (Error)this.context);
    }
}
