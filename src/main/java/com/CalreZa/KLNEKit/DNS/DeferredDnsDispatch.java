/*
 * Captures a long, a boolean and one object reference so that one of three static calls can run
 * later through invoke(). Each constructor sets kind itself, so the choice of constructor, not a
 * passed index, decides whether the DNS, HTTP/3 or tunnel call runs.
 */
package com.CalreZa.KLNEKit.DNS;

import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client;
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager;

import di.a_2;

import java.util.concurrent.CountDownLatch;

public final class DeferredDnsDispatch implements a_2 {
    // Selects which call invoke() makes.
    public final int kind;
    public final Object target;
    public final long time;
    public final boolean flag;

    /**
     * Kind 2 is set here, which reaches the default branch, and the latch is stored as target to
     * be cast back in invoke().
     */
    public DeferredDnsDispatch(boolean flag, CountDownLatch latch, long time) {
        this.kind = 2;
        this.flag = flag;
        this.target = latch;
        this.time = time;
    }

    public DeferredDnsDispatch(KLHTTP3Client client, long time, boolean flag) {
        this.kind = 1;
        this.target = client;
        this.time = time;
        this.flag = flag;
    }

    public DeferredDnsDispatch(long time, String name, boolean flag) {
        this.kind = 0;
        this.time = time;
        this.target = name;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        boolean flag = this.flag;
        long time = this.time;
        Object target = this.target;
        switch (kind) {
            case 0:
                return KLDNSManager.dropExpiredFamily2(time, (String) target, flag);
            case 1:
                return KLHTTP3Client.processRequest((KLHTTP3Client) target, time, flag);
            default:
                return KLTunnelManager.awaitLatch(flag, (CountDownLatch) target, time);
        }
    }
}
