/*
 * Runnable carrying two long values for one of two scheduled calls: kind 0 passes them to
 * KLOfflineGuard.closeOutageAfterGrace, any other kind to KLPolicyManager.runScheduledUpdate, in
 * first-then-second order.
 */
package com.CalreZa.KLNEKit.Manager;

public final class TimedRunnableDispatcher implements Runnable {
    public final int kind;
    public final long first;
    public final long second;

    public TimedRunnableDispatcher(long first, long second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                KLOfflineGuard.closeOutageAfterGrace(this.first, this.second);
                return;
            }
        }
        KLPolicyManager.runScheduledUpdate(this.first, this.second);
    }
}
