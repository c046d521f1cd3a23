/*
 * Runnable that, by kind, runs a control request for a string and client, attaches a control
 * client to an engine, or runs a raw UDP receive loop on a DatagramChannel. Each action is a
 * direct call on the thread running this task.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import java.nio.channels.DatagramChannel;

/* Background task; kind selects the target and the action run on it. */
public final class ControlClientRunnable implements Runnable {
    public final Object first;
    public final int kind;
    public final Object second;

    /**
     * The objects must match the kind. For kind 0, first is a String. For kind 1, first is an
     * engine. Otherwise first is a raw UDP transport and second is a DatagramChannel.
     */
    public ControlClientRunnable(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                KLTailscaleControlClient.runControlRequest((String) this.first, (KLTailscaleControlClient) this.second);
                return;
            case 1:
                KLTailscaleEngine.attachControlClient((KLTailscaleEngine) this.first, (KLTailscaleControlClient) this.second);
                return;
            // Kind 2 and every other value start the receive loop, which occupies the running
            // thread for as long as the loop runs.
            default:
                KLTailscaleProductionRawUDPTransport.runReceiveLoop((KLTailscaleProductionRawUDPTransport) this.first, (DatagramChannel) this.second);
                return;
        }
    }
}
