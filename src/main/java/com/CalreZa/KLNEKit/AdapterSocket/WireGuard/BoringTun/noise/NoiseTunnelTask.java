/*
 * Delays building one of four log messages about the stored NoiseTunnel until invoke() runs. Modes
 * 0, 1 and 2 choose the handshake-initiation, handshake-response and keepalive messages. Every
 * other mode, not only 3, gives the connection-expired message.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise;

public final class NoiseTunnelTask implements ci.a_2 {
    public final int mode;
    public final NoiseTunnel tunnel;

    public NoiseTunnelTask(NoiseTunnel noiseTunnel, int i) {
        this.mode = i;
        this.tunnel = noiseTunnel;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return NoiseTunnel.handshakeInitiationLogMessage(this.tunnel);
            case 1:
                return NoiseTunnel.handshakeResponseLogMessage(this.tunnel);
            case 2:
                return NoiseTunnel.keepaliveLogMessage(this.tunnel);
            default:
                return NoiseTunnel.connectionExpiredLogMessage(this.tunnel);
        }
    }
}
