/*
 * Runnable that carries a target and a long value and, by kind, runs one of five checks or actions
 * on that target. They are a DERP keep-alive check, a session timeout check, an HTTP proxy
 * write-drain check, a TCP write pump and a UDP idle check. The long is passed on unchanged.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import com.CalreZa.KLNEKit.Communication.KLComServerSession;
import com.CalreZa.KLNEKit.ProxySocket.KLHTTPProxySocket;
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket;
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket;

import java.lang.ref.WeakReference;

/* Task carrying a target and a long value; kind selects the handler. */
public final class TimedRunnable implements Runnable {
    public final Object target;
    public final long timestamp;
    public final int kind;

    /**
     * target must be the type the kind expects. For kind 2 it is a WeakReference rather than the
     * socket itself.
     */
    public TimedRunnable(Object target, long timestamp, int kind) {
        this.kind = kind;
        this.target = target;
        this.timestamp = timestamp;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                KLTailscaleDERPClient.checkKeepAlive((KLTailscaleDERPClient) this.target, this.timestamp);
                return;
            case 1:
                KLComServerSession.checkSessionTimeout((KLComServerSession) this.target, this.timestamp);
                return;
            case 2:
                // The weak reference is passed without being dereferenced here.
                KLHTTPProxySocket.checkClientWritesDrain((WeakReference) this.target, this.timestamp);
                return;
            case 3:
                KLPolicyTCPSocket.runPumpWrites((KLPolicyTCPSocket) this.target, this.timestamp);
                return;
            default:
                // The UDP handler takes the long first and the socket second, the reverse of the
                // other kinds.
                KLPolicyUDPSocket socket = (KLPolicyUDPSocket) this.target;
                long timestamp = this.timestamp;
                KLPolicyUDPSocket.checkIdle(timestamp, socket);
                return;
        }
    }
}
