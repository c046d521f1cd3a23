/*
 * Adapts a stored block to Runnable, sending it through one of five queue, runtime or event loop
 * entry points chosen by mode.
 */
package com.CalreZa.KLNEKit.Utils;

// Runs the block through the queue or runtime selected by mode.
public final class RunnableDispatcher implements Runnable {
    public final int mode;
    public final ci.Function0 target;

    public RunnableDispatcher(int mode, ci.Function0 block) {
        this.mode = mode;
        this.target = block;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        ci.Function0 block = this.target;
        // Because run returns void, anything these calls return is dropped; CallableDispatcher is
        // the counterpart that hands a result back.
        switch (mode) {
            case 0:
                KLBackgroundQueue.runBlock(block);
                return;
            case 1:
                KLLwIPContextRuntime.runCallback(block);
                return;
            case 2:
                KLLwIPContextRuntime.runBlock(block);
                return;
            case 3:
                KLLwIPEventLoop.runDispatchLambda(block);
                return;
            // Mode 4 and any unmatched value dispatch onto the serial queue.
            default:
                KLSerialQueue.dispatchBlock(block);
                return;
        }
    }
}
