/*
 * Runnable carrying a generation number captured at construction: mode 0 passes it to
 * KLConnectionPoolManager.purgeStale, any other mode to KLVerifyState.checkAfterDelay.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux;

import com.CalreZa.KLNEKit.Utils.KLVerifyState;

public final class DelayedPoolTask implements Runnable {
    public final long generation;
    public final int mode;

    public DelayedPoolTask(long generation, int mode) {
        this.mode = mode;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                KLConnectionPoolManager.purgeStale(this.generation);
                break;
            default:
                KLVerifyState.checkAfterDelay(this.generation);
                break;
        }
    }
}
