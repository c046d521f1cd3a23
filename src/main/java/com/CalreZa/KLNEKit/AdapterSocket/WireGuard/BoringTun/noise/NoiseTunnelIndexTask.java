/*
 * Delays building a log message about the stored NoiseTunnel and an index until invoke() runs.
 * Mode 0 asks for the session-established message and any other mode for the unknown-session
 * message. The constructor takes the index before the mode.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise;

public final class NoiseTunnelIndexTask implements ci.a_2 {
    public final int mode;
    public final NoiseTunnel tunnel;
    public final int index;

    public NoiseTunnelIndexTask(NoiseTunnel noiseTunnel, int i, int i2) {
        this.mode = i2;
        this.tunnel = noiseTunnel;
        this.index = i;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return NoiseTunnel.sessionEstablishedLogMessage(this.tunnel, this.index);
            default:
                return NoiseTunnel.unknownSessionLogMessage(this.tunnel, this.index);
        }
    }
}
