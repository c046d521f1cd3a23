/*
 * Defers one of five KLSJSEngine execution tasks behind the Thunk interface and returns whatever
 * that task returns.
 */
package com.CalreZa.KLNEKit.JavaScript;

// Calls one of several engine tasks for an execution, chosen by kind.
public final class ExecutionInvoker implements functions.Thunk {
    public final int kind;
    public final KLSJSEngine.Execution execution;
    public final KLSJSEngine engine;

    /**
     * This constructor always yields kind 0, the finish task. It takes execution before engine,
     * while the three-argument constructor takes engine first.
     */
    public ExecutionInvoker(KLSJSEngine.Execution execution, KLSJSEngine engine) {
        this.kind = 0;
        this.execution = execution;
        this.engine = engine;
    }

    /**
     * Kinds 0 to 3 select finish, complete-after-timer-clear, schedule-finish and
     * remaining-millis, in that order. Any other value begins the execution.
     */
    public ExecutionInvoker(KLSJSEngine engine, KLSJSEngine.Execution execution, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.execution = execution;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLSJSEngine.finishExecutionTask(this.execution, this.engine);
            case 1: {
                KLSJSEngine engine = this.engine;
                return KLSJSEngine.completeAfterTimerClear(this.execution, engine);
            }
            case 2: {
                KLSJSEngine engine = this.engine;
                return KLSJSEngine.scheduleFinishTask(this.execution, engine);
            }
            case 3: {
                KLSJSEngine engine = this.engine;
                return KLSJSEngine.remainingMillisTask(this.execution, engine);
            }
            // Catches every kind outside 0 to 3, negatives included, and starts the execution.
            default: {
                KLSJSEngine engine = this.engine;
                return KLSJSEngine.beginExecutionTask(this.execution, engine);
            }
        }
    }
}
