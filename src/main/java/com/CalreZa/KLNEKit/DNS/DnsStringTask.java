/*
 * Defers one KLDNSManager description of a single String, chosen by mode: 0 domain, 1 server, 2
 * hostname, 3 query name, 4 endpoint, 5 address, and any other value resolver.
 */
package com.CalreZa.KLNEKit.DNS;

import ci.Thunk;

public final class DnsStringTask implements Thunk {
    public final String value;
    // Selects which manager call receives the value.
    public final int mode;

    public DnsStringTask(String value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        // Every branch returns directly, so no case falls through to the next; a negative mode
        // also takes the resolver branch.
        switch (this.mode) {
            default:
                return KLDNSManager.describeResolver(this.value);
            case 0:
                return KLDNSManager.describeDomain(this.value);
            case 1:
                return KLDNSManager.describeServer(this.value);
            case 2:
                return KLDNSManager.describeHostname(this.value);
            case 3:
                return KLDNSManager.describeQueryName(this.value);
            case 4:
                return KLDNSManager.describeEndpoint(this.value);
            case 5:
                return KLDNSManager.describeAddress(this.value);
        }
    }
}
