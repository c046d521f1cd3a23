/*
 * Defers one of six KLDNSManager callbacks on a single KLLocalRedirect, chosen by the int get: 0
 * started, 1 forwarded, 2 cached, 3 blocked, 4 finished, and any other value dropped.
 */
package com.CalreZa.KLNEKit.DNS;

import ci.Thunk;

public final class DnsRedirectTask implements Thunk {
    // Selects which manager call receives the redirect.
    public final int get;
    public final KLDNSManager.KLLocalRedirect value;

    public DnsRedirectTask(KLDNSManager.KLLocalRedirect value, int get) {
        this.get = get;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (this.get) {
            // Values outside 0 to 4, such as 5 or -1, all land here.
            default:
                return KLDNSManager.redirectDropped(this.value);
            case 0:
                return KLDNSManager.redirectStarted(this.value);
            case 1:
                return KLDNSManager.redirectForwarded(this.value);
            case 2:
                return KLDNSManager.redirectCached(this.value);
            case 3:
                return KLDNSManager.redirectBlocked(this.value);
            case 4:
                return KLDNSManager.redirectFinished(this.value);
        }
    }
}
