/*
 * Resets three license screen states in one coroutine run: loading becomes false, the error
 * becomes null and the result becomes oh.v_2.a, in that order. create clones the job with the same
 * captured values and stores the scope argument in L$0, and invoke builds such a clone and runs
 * invokeSuspend once.
 */
package app.ui5;

import app.events.EventSink;

import app.util2.z8_2;

import com.calreza.chute.LicenseActivity;

public final class LicenseResetJob extends uh.i implements ci.e_2 {
    public final LicenseActivity $activity;
    public final boolean $enabled;
    public final u0.v0_2 $errorState;
    public final u0.v0_2 $loadingState;
    public final u0.v0_2 $resultState;
    public final EventSink $repository;
    public Object L$0;

    public LicenseResetJob(EventSink eventSink, boolean z, u0.v0_2 state, u0.v0_2 state2, u0.v0_2 state3, LicenseActivity licenseActivity, sh.c_2 continuation) {
        super(2, continuation);
        this.$repository = eventSink;
        this.$enabled = z;
        this.$loadingState = state;
        this.$errorState = state2;
        this.$resultState = state3;
        this.$activity = licenseActivity;
    }

    @Override
    public final sh.c_2 create(Object obj, sh.c_2 continuation) {
        LicenseResetJob licenseResetJob = new LicenseResetJob(this.$repository, this.$enabled, this.$loadingState, this.$errorState, this.$resultState, this.$activity, continuation);
        licenseResetJob.L$0 = obj;
        return licenseResetJob;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Each invoke works on a fresh copy, so L$0 on this instance stays untouched; the value
        // returned is nh.x_2.a, not what invokeSuspend returned.
        LicenseResetJob licenseResetJob = (LicenseResetJob) create((mi.u_2) obj, (sh.c_2) obj2);
        nh.x_2 unit = nh.x_2.a;
        licenseResetJob.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        th.a_2 coroutineSingletons = th.a_2.COROUTINE_SUSPENDED;
        z8_2.f(obj);
        mi.u_2 coroutineScope = (mi.u_2) this.L$0;
        // getClass on a null repository throws NullPointerException, so the states below are reset
        // only when a repository was supplied.
        this.$repository.getClass();
        this.$loadingState.setValue(Boolean.FALSE);
        this.$errorState.setValue(null);
        oh.v_2 emptyList = oh.v_2.a;
        this.$resultState.setValue(emptyList);
        return nh.x_2.a;
    }
}
