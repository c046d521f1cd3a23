/*
 * Runs one KLTailscaleMagicSock task chosen by kind: 0 receives, 1 sends, 2 refreshes, 3 runs
 * discovery and 4 runs cleanup. Any kind outside 0 to 4 leaves the switch and runs runCloseTask,
 * so an unexpected kind closes the sock rather than being ignored.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

public final class SockRunnable
implements Runnable {
    public final KLTailscaleMagicSock sock;
    public final int kind;

    public SockRunnable(int kind, KLTailscaleMagicSock sock) {
        this.kind = kind;
        this.sock = sock;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                KLTailscaleMagicSock.runReceiveTask(this.sock);
                return;
            }
            case 1: {
                KLTailscaleMagicSock.runSendTask(this.sock);
                return;
            }
            case 2: {
                KLTailscaleMagicSock.runRefreshTask(this.sock);
                return;
            }
            case 3: {
                KLTailscaleMagicSock.runDiscoveryTask(this.sock);
                return;
            }
            case 4: {
                KLTailscaleMagicSock.runCleanupTask(this.sock);
                return;
            }
        }
        KLTailscaleMagicSock.runCloseTask(this.sock);
    }
}
