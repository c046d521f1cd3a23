/*
 * Bundles the arguments of one upstream DNS step and defers it: the first constructor records a
 * failed forward with its Error and packet, the second an upstream lookup with a record type and
 * lookup function. Several fields are typed Object or Serializable so both argument sets fit the
 * same slots, and invoke() casts them back per mode. Each constructor fixes mode, so the casts
 * line up with what that constructor stored.
 */
package com.CalreZa.KLNEKit.DNS;

import ci.AnimatedContentCallback;
import ci.Thunk;

import java.io.Serializable;

public final class DnsResolveTask implements Thunk {
    // 0 reports a failed forward, any other value runs the upstream lookup.
    public final int mode;
    public final int requestId;
    public final Object detail;
    /**
     * Holds a byte[] packet in mode 0 and a KLDNSRecordType in mode 1; both fit Serializable.
     */
    public final Serializable payload;
    public final Object target;
    public final String domain;
    public final String server;
    public final Object settings;
    public final String label;
    public final int attempt;

    public DnsResolveTask(int requestId, KLDNSManager.KLLocalRedirect target, String domain, String server,
            KLDNSManager.KLDNSUpstreamOptions settings, String label, int attempt, byte[] payload, Error detail) {
        this.mode = 0;
        this.requestId = requestId;
        this.detail = detail;
        this.payload = payload;
        this.target = target;
        this.domain = domain;
        this.server = server;
        this.settings = settings;
        this.label = label;
        this.attempt = attempt;
    }

    /**
     * Mode 1 form; the values reach lookupUpstream in the order domain, server, label, lookup
     * function, record type, role, request id, callback, attempt.
     */
    public DnsResolveTask(String domain, String server, String label, DnsRecordLookupFunction detail, KLDNSRecordType payload,
            KLDNSUpstreamRole target, int requestId, AnimatedContentCallback settings, int attempt) {
        this.mode = 1;
        this.domain = domain;
        this.server = server;
        this.label = label;
        this.detail = detail;
        this.payload = payload;
        this.target = target;
        this.requestId = requestId;
        this.settings = settings;
        this.attempt = attempt;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            default:
                return KLDNSManager.lookupUpstream(this.domain, this.server, this.label, (DnsRecordLookupFunction)this.detail, (KLDNSRecordType)this.payload, (KLDNSUpstreamRole)this.target, this.requestId, (AnimatedContentCallback)this.settings, this.attempt);
            case 0:
                break;
        }
        // Each field is cast to its mode 0 type into a named local before the call; a task built
        // by the mode 1 constructor never reaches this path.
        Error error = (Error)this.detail;
        byte[] packet = (byte[])this.payload;
        KLDNSManager.KLLocalRedirect redirect = (KLDNSManager.KLLocalRedirect)this.target;
        KLDNSManager.KLDNSUpstreamOptions options = (KLDNSManager.KLDNSUpstreamOptions)this.settings;
        return KLDNSManager.forwardFailed(this.requestId, redirect, this.domain, this.server, options, this.label, this.attempt, packet, error);
    }
}
