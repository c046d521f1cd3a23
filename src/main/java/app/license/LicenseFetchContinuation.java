/*
 * Resume hook for LicenseRenewalScheduler.runRenewal. invokeSuspend records the result, sets the
 * sign bit of label and re-enters runRenewal with two nulls and itself. trigger and context are
 * not written here.
 */
package app.license;

import android.content.Context;

public final class LicenseFetchContinuation extends uh.c_2 {
    public Object result;
    public final LicenseRenewalScheduler owner;
    public int label;
    public RenewalTrigger trigger;
    public Context context;

    public LicenseFetchContinuation(LicenseRenewalScheduler owner, uh.c_2 uh) {
        super(uh);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        return owner.runRenewal(null, null, this);
    }
}
