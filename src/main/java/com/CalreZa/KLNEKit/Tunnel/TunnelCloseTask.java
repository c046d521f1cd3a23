/*
 * Runnable that calls one of two static KLTunnel methods on the captured tunnel, picked by kind,
 * and returns nothing.
 */
package com.CalreZa.KLNEKit.Tunnel;

public final class TunnelCloseTask implements Runnable {
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                KLTunnel.dispatchAdapterSelectTimeoutCheck(this.tunnel);
                return;
            }
            // Any kind other than 0 runs finalizeCloseIfCancelledTask.
            default: {
                KLTunnel.finalizeCloseIfCancelledTask(this.tunnel);
                return;
            }
        }
    }

    public TunnelCloseTask(KLTunnel tunnel, int kind) {
        this.kind = kind;
        this.tunnel = tunnel;
    }

    public final int kind;
    public final KLTunnel tunnel;
}
