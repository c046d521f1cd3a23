/*
 * Lets three unrelated actions run as a Runnable. The target is cast, by mode, to a download chain
 * state, a context runtime or a shared serial queue, and any return value is dropped.
 */
package com.CalreZa.KLNEKit.Utils;

// Runs the call selected by mode on the target.
public final class RunnableChainDispatcher implements Runnable {
    public final int mode;
    public final Object target;

    public RunnableChainDispatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            case 0:
                // Mode 0 fails a download chain on timeout; a target of the wrong type throws
                // ClassCastException only when run, not when built.
                KLUtils.failOnTimeout((KLUtils.DownloadChainState) target);
                return;
            case 1:
                KLLwIPContextRuntime.startTimerForRuntime((KLLwIPContextRuntime) target);
                return;
            default:
                KLSharedSerialQueue.drainQueue((KLSharedSerialQueue) target);
                return;
        }
    }
}
