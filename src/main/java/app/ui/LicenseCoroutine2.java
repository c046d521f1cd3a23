/*
 * A suspending lambda that resets three u0.v0_2 states: the first to false, the second to null and
 * the third to ph.v_2.a. invoke first calls create, which copies every captured value into a fresh
 * instance bound to the given continuation and stores the scope in result. It then runs that
 * instance's body with Unit. The body has no suspension point, so it finishes in one pass and
 * returns Unit.
 */
package app.ui;

import app.license.LicenseStore;
import app.ui3.ThemeAttrs;
import com.calreza.chute.LicenseActivity;

public final class LicenseCoroutine2 extends vh.SuspendLambda implements di.Function2 {
    public final u0.v0_2 first;
    public final LicenseActivity activity;
    public final LicenseStore licenseStore;
    public final u0.v0_2 second;
    public final u0.v0_2 third;
    public final u0.v0_2 fourth;
    public Object result;

    public LicenseCoroutine2(LicenseStore licenseStore, u0.v0_2 mutableState2, u0.v0_2 mutableState22, u0.v0_2 mutableState23, u0.v0_2 mutableState24, LicenseActivity licenseActivity, app.coroutines.Continuation continuation) {
        super(2, continuation);
        this.licenseStore = licenseStore;
        this.first = mutableState2;
        this.second = mutableState22;
        this.third = mutableState23;
        this.fourth = mutableState24;
        this.activity = licenseActivity;
    }

    @Override // vh.SuspendLambda
    public final app.coroutines.Continuation create(Object obj, app.coroutines.Continuation continuation) {
        LicenseCoroutine2 licenseCoroutine2 = new LicenseCoroutine2(this.licenseStore, this.first, this.second, this.third, this.fourth, this.activity, continuation);
        // invokeSuspend reads the scope back from this field, so each instance from create carries
        // its own scope.
        licenseCoroutine2.result = obj;
        return licenseCoroutine2;
    }

    @Override // di.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Because a new instance is made per call, repeated invocations never share result or
        // continuation.
        return ((LicenseCoroutine2) create((ni.CoroutineScope) obj, (app.coroutines.Continuation) obj2)).invokeSuspend(oh.Unit.INSTANCE);
    }

    @Override // vh.SuspendLambda
    public final Object invokeSuspend(Object obj) {
        uh.CoroutineSingletons coroutineSingletons = uh.CoroutineSingletons.COROUTINE_SUSPENDED;
        // Runs before any state is written, so if it throws, none of the three states change.
        ThemeAttrs.throwIfFailure(obj);
        ni.CoroutineScope coroutineScope = (ni.CoroutineScope) this.result;
        // Only dereferences the store, throwing NullPointerException if it is null; the returned
        // class is discarded.
        this.licenseStore.getClass();
        this.first.setValue(Boolean.FALSE);
        this.second.setValue(null);
        this.third.setValue(ph.v_2.a);
        return oh.Unit.INSTANCE;
    }
}
