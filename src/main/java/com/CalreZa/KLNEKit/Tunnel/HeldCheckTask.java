/*
 * Stateless Runnable that forwards each run to KLTunnelManager.dispatchHeldCheck, so one instance
 * can be scheduled again and again.
 */
package com.CalreZa.KLNEKit.Tunnel;

public final class HeldCheckTask implements Runnable {
    @Override
    public final void run() {
        KLTunnelManager.dispatchHeldCheck();
    }
}
