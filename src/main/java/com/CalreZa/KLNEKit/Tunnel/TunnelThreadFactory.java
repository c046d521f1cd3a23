/*
 * Supplies threads to an executor, which calls newThread for each worker it starts; the kind fixed
 * at construction decides which of three static creators builds the thread.
 */
package com.CalreZa.KLNEKit.Tunnel;

import java.util.concurrent.ThreadFactory;

// Creates threads for the tunnel executors, chosen by kind.
public final class TunnelThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0: {
                // Kind 0 takes its threads from KLTunnel and kind 1 from
                // KLTunnelCleanupCoordinator.
                Thread thread = KLTunnel.newTimeoutThread(runnable);
                return thread;
            }
            case 1: {
                Thread thread = KLTunnelCleanupCoordinator.createDaemonThread(runnable);
                return thread;
            }
            // Any kind other than 0 or 1 gets its thread from KLTunnelManager.newHeldCheckThread.
            default: {
                Thread thread = KLTunnelManager.newHeldCheckThread(runnable);
                return thread;
            }
        }
    }

    public TunnelThreadFactory(int kind) {
        this.kind = kind;
    }

    public final int kind;
}
