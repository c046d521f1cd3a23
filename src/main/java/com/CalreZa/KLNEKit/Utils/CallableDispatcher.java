/*
 * Adapts a stored block to Callable, returning whatever the chosen runtime, event loop or serial
 * queue call returns for that block.
 */
package com.CalreZa.KLNEKit.Utils;

import java.util.concurrent.Callable;

// Calls the block through the queue or runtime selected by mode.
public final class CallableDispatcher implements Callable {
    public final int mode;
    public final ci.Function0 target;

    public CallableDispatcher(int mode, ci.Function0 block) {
        this.mode = mode;
        this.target = block;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        int mode = this.mode;
        ci.Function0 block = this.target;
        switch (mode) {
            case 0:
                return KLLwIPContextRuntime.invokeBlock(block);
            case 1:
                return KLLwIPEventLoop.runSyncLambda(block);
            // Every mode outside 0 and 1, including negative values, goes to the synchronous
            // serial queue call.
            default:
                return KLSerialQueue.syncBlock(block);
        }
    }
}
