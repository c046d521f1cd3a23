/*
 * Binds an engine and an execution so that one of two KLSJSEngine static tasks can be handed off
 * as a plain Runnable.
 */
package com.CalreZa.KLNEKit.JavaScript;

// Runs one of two engine tasks for an execution, chosen by kind.
public final class EngineExecutionRunnable implements Runnable {
    public final int kind;
    public final KLSJSEngine engine;
    public final KLSJSEngine.Execution execution;

    /**
     * Engine comes before execution here, while both tasks take execution first.
     */
    public EngineExecutionRunnable(KLSJSEngine engine, KLSJSEngine.Execution execution, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.execution = execution;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                KLSJSEngine.loadSourceForExecutionTask(this.execution, this.engine);
                return;
            // Every kind other than 0 runs the timeout watchdog, so an unexpected value runs the
            // watchdog instead of failing.
            default:
                KLSJSEngine.timeoutWatchdogTask(this.execution, this.engine);
                return;
        }
    }
}
