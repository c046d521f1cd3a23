/*
 * Implements ThreadFactory by passing each newThread request to KLDNSManager.newDnsThread with the
 * same Runnable.
 */
package com.CalreZa.KLNEKit.DNS;

import java.util.concurrent.ThreadFactory;

public final class DnsThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        return KLDNSManager.newDnsThread(r);
    }
}
