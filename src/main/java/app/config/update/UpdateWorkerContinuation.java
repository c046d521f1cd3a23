/*
 * Carries the resume state of worker.runUpdate: label records where that call stopped and result
 * holds the value it resumes with. invokeSuspend stores the value and calls runUpdate again with
 * this same object.
 */
package app.config.update;

import com.calreza.chute.config.managed.ManagedConfigurationUpdateWorker;

public final class UpdateWorkerContinuation extends vh.c_2 {
    public final ManagedConfigurationUpdateWorker worker;
    public int label;
    public Object result;

    public UpdateWorkerContinuation(ManagedConfigurationUpdateWorker worker, vh.c_2 continuation) {
        super(continuation);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit tells the suspended call that it is being resumed.
        this.label |= Integer.MIN_VALUE;
        return this.worker.runUpdate(this);
    }
}
