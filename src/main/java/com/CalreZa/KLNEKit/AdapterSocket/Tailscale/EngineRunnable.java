/*
 * Runnable that calls one of two engine tasks with an int, and the constructor used decides which:
 * (int, engine) builds kind 1 for runRetryTask, and (engine, int) builds kind 0 for
 * runDelayedTask.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

public final class EngineRunnable
implements Runnable {
    public final int kind;
    public final KLTailscaleEngine engine;
    public final int value;

    /**
     * Only the parameter order tells the two constructors apart, so swapping the arguments changes
     * which task runs.
     */
    public EngineRunnable(int value, KLTailscaleEngine engine) {
        this.kind = 1;
        this.value = value;
        this.engine = engine;
    }

    public EngineRunnable(KLTailscaleEngine engine, int value) {
        this.kind = 0;
        this.engine = engine;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                KLTailscaleEngine.runRetryTask(this.value, this.engine);
                return;
            }
            case 0: 
        }
        KLTailscaleEngine engine = this.engine;
        KLTailscaleEngine.runDelayedTask(this.value, engine);
    }
}
