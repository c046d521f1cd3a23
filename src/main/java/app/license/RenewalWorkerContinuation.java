/*
 * Resume hook for the renewal worker's doWork. invokeSuspend keeps the result, sets the sign bit
 * of label so it becomes negative, and calls doWork with itself. worker and trigger are left unset
 * here.
 */
package app.license;

import com.calreza.chute.license.ChuteLicenseRenewalWorker;

public final class RenewalWorkerContinuation extends uh.c_2 {
    public Object result;
    public final ChuteLicenseRenewalWorker owner;
    public int label;
    public ChuteLicenseRenewalWorker worker;
    public RenewalTrigger trigger;

    public RenewalWorkerContinuation(ChuteLicenseRenewalWorker owner, uh.c_2 uh) {
        super(uh);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        return owner.doWork(this);
    }
}
