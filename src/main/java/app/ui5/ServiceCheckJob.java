/*
 * Runs a one-shot coroutine body that reads an int from $stateHolder and touches the repository
 * only when that int is nonzero. create clones the job with all eight captured values and stores
 * the scope argument in L$0; invoke builds a clone, runs invokeSuspend once with nh.x_2.a and
 * returns nh.x_2.a. The body writes no state.
 */
package app.ui5;

import app.events.EventSink;
import app.license.LicenseManager;

import app.util2.z8_2;

import com.calreza.chute.LicenseActivity;

public final class ServiceCheckJob extends uh.i implements ci.e_2 {
    public final LicenseActivity $activity;
    public final u0.v0_2 $countState;
    public final u0.v0_2 $flagState;
    public final u0.v0_2 $idleState;
    public final u0.a1_2 $pendingState;
    public final EventSink $repository;
    public final LicenseManager $serviceHolder;
    public final u0.a1_2 $stateHolder;
    public Object L$0;

    public ServiceCheckJob(EventSink eventSink, u0.a1_2 mutableIntState, u0.v0_2 state, LicenseManager licenseManager, LicenseActivity licenseActivity, u0.v0_2 state2, u0.a1_2 mutableIntState2, u0.v0_2 state3, sh.c_2 continuation) {
        super(2, continuation);
        this.$repository = eventSink;
        this.$stateHolder = mutableIntState;
        this.$flagState = state;
        this.$serviceHolder = licenseManager;
        this.$activity = licenseActivity;
        this.$countState = state2;
        this.$pendingState = mutableIntState2;
        this.$idleState = state3;
    }

    @Override
    public final sh.c_2 create(Object obj, sh.c_2 continuation) {
        ServiceCheckJob serviceCheckJob = new ServiceCheckJob(this.$repository, this.$stateHolder, this.$flagState, this.$serviceHolder, this.$activity, this.$countState, this.$pendingState, this.$idleState, continuation);
        serviceCheckJob.L$0 = obj;
        return serviceCheckJob;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ServiceCheckJob serviceCheckJob = (ServiceCheckJob) create((mi.u_2) obj, (sh.c_2) obj2);
        nh.x_2 unit = nh.x_2.a;
        serviceCheckJob.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        th.a_2 coroutineSingletons = th.a_2.COROUTINE_SUSPENDED;
        z8_2.f(obj);
        mi.u_2 coroutineScope = (mi.u_2) this.L$0;
        // The int is read fresh on each run; with 0, for example, the body returns nh.x_2.a
        // without reaching the repository.
        int i = this.$stateHolder.g();
        nh.x_2 unit = nh.x_2.a;
        if (i != 0) {
            // getClass on a null repository throws NullPointerException, so a nonzero read with no
            // repository makes the run fail.
            this.$repository.getClass();
        }
        return unit;
    }
}
