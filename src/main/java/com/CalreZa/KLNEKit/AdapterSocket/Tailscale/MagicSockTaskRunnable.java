/*
 * Runnable carrying two ints for either a KLTailscaleMagicSock or a KLLwIPTUNBackend. The
 * constructor chosen sets kind 0 for the sock's handlePortEvent or kind 1 for the backend's
 * runBackendTask.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import com.CalreZa.KLNEKit.TUN.TCP.KLLwIPTUNBackend;

public final class MagicSockTaskRunnable
implements Runnable {
    public final int kind;
    public final Object target;
    public final int first;
    public final int second;

    /**
     * The first int comes before the sock here, which mirrors the argument order handlePortEvent
     * uses.
     */
    public MagicSockTaskRunnable(int first, KLTailscaleMagicSock sock, int second) {
        this.kind = 0;
        this.first = first;
        this.target = sock;
        this.second = second;
    }

    public MagicSockTaskRunnable(KLLwIPTUNBackend backend, int first, int second) {
        this.kind = 1;
        this.target = backend;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                KLLwIPTUNBackend.runBackendTask((KLLwIPTUNBackend)this.target, this.first, this.second);
                return;
            }
            case 0: 
        }
        // handlePortEvent takes the sock between the two ints, while runBackendTask takes its
        // target first, so the fields are reordered per branch.
        int first = this.first;
        KLTailscaleMagicSock sock = (KLTailscaleMagicSock)this.target;
        int second = this.second;
        KLTailscaleMagicSock.handlePortEvent(first, sock, second);
    }
}
