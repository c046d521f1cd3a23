/*
 * Holds a long, a boolean and one target object and defers one step chosen by mode: a timeout
 * description in KLDNSManager, a stream read pause on a KLHTTP3Client, or a drain wait on a
 * CountDownLatch in KLTunnelManager. Each constructor fixes mode to match the target type it
 * stores.
 */
package com.CalreZa.KLNEKit.DNS;

import com.CalreZa.KLNEKit.Network.HTTP3.KLHTTP3Client;
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager;

import ci.Thunk;

import java.util.concurrent.CountDownLatch;

public final class DnsTimeoutTask implements Thunk {
    // 0 for the DNS manager, 1 for the HTTP/3 client, any other value for the tunnel manager.
    public final int mode;
    public final long time;
    public final Object target;
    public final boolean flag;

    public DnsTimeoutTask(long time, String target, boolean flag) {
        this.mode = 0;
        this.time = time;
        this.target = target;
        this.flag = flag;
    }

    public DnsTimeoutTask(KLHTTP3Client target, long time, boolean flag) {
        this.mode = 1;
        this.target = target;
        this.time = time;
        this.flag = flag;
    }

    public DnsTimeoutTask(boolean flag, CountDownLatch target, long time) {
        this.mode = 2;
        this.flag = flag;
        this.target = target;
        this.time = time;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            // Mode 2, set only by the latch constructor, reaches this default.
            default:
                return KLTunnelManager.awaitDrainStep(this.flag, (CountDownLatch)this.target, this.time);
            case 1:
                return KLHTTP3Client.setStreamReadPausedStep((KLHTTP3Client)this.target, this.time, this.flag);
            // Case 1 is listed before case 0, which changes nothing in a switch; mode 0 breaks out
            // to the DNS call below.
            case 0:
                break;
        }
        return KLDNSManager.describeTimeout(this.time, (String)this.target, this.flag);
    }
}
