/*
 * Packages two ints and two objects so a TCP ping or a STUN probe can run later, for example on
 * another thread. The kind chooses the receiving method.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleMagicSock;
import com.CalreZa.KLNEKit.Network.Ping.KLPingManager;

// Runnable carrying two ints and two objects; kind selects which lambda body runs.
public final class AdapterTaskRunnable implements Runnable {
    public final int kind;
    public final int first;
    public final int second;
    public final Object target;
    public final Object payload;

    /**
     * first and second are forwarded unchanged and in that order to every handler. payload is a
     * two-argument callback for kind 0, a byte array for kind 1 and a one-argument callback
     * otherwise.
     */
    public AdapterTaskRunnable(int first, int second, int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                KLAdapterFactory.Companion.runDefaultTcpPing((String) this.target, this.first, this.second, (ci.e_2) this.payload);
                return;
            case 1:
                KLTailscaleMagicSock.startSTUNProbe2((KLTailscaleMagicSock) this.target, this.first, this.second, (byte[]) this.payload);
                return;
            // The default case reorders arguments: the payload callback comes first and the target
            // string second, to match the ping manager's signature.
            default:
                String str = (String) this.target;
                KLPingManager.tcpPingAndComplete((ci.c_2) this.payload, str, this.first, this.second);
                return;
        }
    }
}
