/*
 * Defers a captured no-argument action to one of three static helpers. The helper is chosen by an
 * integer kind fixed at construction, so one Runnable class can be queued for several call sites.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

// Runnable that hands an action to the helper selected by kind.
public final class AdapterCleanupRunnable implements Runnable {
    public final int kind;
    public final ci.a_2 action;

    public AdapterCleanupRunnable(int kind, ci.a_2 action) {
        this.kind = kind;
        this.action = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 goes to the ping scheduler queue's guarded runner and kind 1 to the UDP relay
        // backoff. Any other value, not just 2, reaches the URL-test factory.
        switch (this.kind) {
            case 0:
                KLAdapterFactoryPingScheduler.Queue.Companion.runGuarded(this.action);
                return;
            case 1:
                KLUDPRelayBackoff.runNow(this.action);
                return;
            default:
                KLURLTestAdapterFactory.invokeAction(this.action);
                return;
        }
    }
}
