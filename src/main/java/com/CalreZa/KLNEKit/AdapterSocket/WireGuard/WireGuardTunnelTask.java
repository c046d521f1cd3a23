/*
 * Runnable that runs one of a tunnel's loops on whichever thread executes it: mode 0 runs
 * runReceiveLoop and any other mode runs runTimerLoop. run() returns only after that loop method
 * returns.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard;

public final class WireGuardTunnelTask implements Runnable {
    public final KLWireGuardTunnel tunnel;
    public final int mode;

    public WireGuardTunnelTask(KLWireGuardTunnel tunnel, int mode) {
        this.mode = mode;
        this.tunnel = tunnel;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        KLWireGuardTunnel tunnel = this.tunnel;
        switch (mode) {
            case 0:
                KLWireGuardTunnel.runReceiveLoop(tunnel);
                return;
            default:
                KLWireGuardTunnel.runTimerLoop(tunnel);
                return;
        }
    }
}
