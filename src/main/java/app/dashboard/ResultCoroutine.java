/*
 * SuspendLambda with three arguments whose body, in every variant, passes the resume value to
 * ThemeAttrs.throwIfFailure and then completes with Unit. invoke first casts the arguments to the
 * types each variant expects. It then builds a fresh instance bound to the given continuation and
 * runs that instance's body at once, so the call finishes without returning COROUTINE_SUSPENDED.
 */
package app.dashboard;

import app.chute.core.RuntimeSnapshot;
import app.ui3.ThemeAttrs;
import app.vpn2.ChuteVpnSnapshot;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function3;

import kotlinx.coroutines.CoroutineScope;

public final class ResultCoroutine extends SuspendLambda implements Function3 {
    public final int variant;

    /**
     * arity goes to SuspendLambda. invoke always passes 3, matching Function3, together with this
     * instance's variant.
     */
    public ResultCoroutine(int arity, Continuation continuation, int variant) {
        super(arity, continuation);
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object p1, Object p2, Object p3) {
        switch (this.variant) {
            case 0:
                ChuteVpnSnapshot chuteVpnSnapshot = (ChuteVpnSnapshot) p1;
                RuntimeSnapshot runtimeSnapshot = (RuntimeSnapshot) p2;
                // A new instance per call gives each invocation its own continuation, instead of
                // reusing the one this object was built with.
                ResultCoroutine resultCoroutine = new ResultCoroutine(3, (Continuation) p3, 0);
                Unit unit = Unit.INSTANCE;
                resultCoroutine.invokeSuspend(unit);
                return unit;
            case 1:
                CoroutineScope coroutineScope = (CoroutineScope) p1;
                // Casting to m1.b_2 and reading its a field make a wrong argument type fail here,
                // before the body runs.
                long startPosition = ((m1.b_2) p2).a;
                ResultCoroutine resultCoroutine2 = new ResultCoroutine(3, (Continuation) p3, 1);
                Unit unit2 = Unit.INSTANCE;
                resultCoroutine2.invokeSuspend(unit2);
                return unit2;
            case 2:
                // floatValue requires p2 to be a non-null Number; null throws
                // NullPointerException.
                CoroutineScope coroutineScope2 = (CoroutineScope) p1;
                ((Number) p2).floatValue();
                ResultCoroutine resultCoroutine3 = new ResultCoroutine(3, (Continuation) p3, 2);
                Unit unit3 = Unit.INSTANCE;
                resultCoroutine3.invokeSuspend(unit3);
                return unit3;
            default:
                w.w0_2 pressScope = (w.w0_2) p1;
                long pressPosition = ((m1.b_2) p2).a;
                ResultCoroutine resultCoroutine4 = new ResultCoroutine(3, (Continuation) p3, 3);
                Unit unit4 = Unit.INSTANCE;
                resultCoroutine4.invokeSuspend(unit4);
                return unit4;
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.variant) {
            case 0:
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                // result goes to ThemeAttrs.throwIfFailure before Unit is returned; no branch of
                // this body returns COROUTINE_SUSPENDED.
                ThemeAttrs.throwIfFailure(result);
                return Unit.INSTANCE;
            case 1:
                CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ThemeAttrs.throwIfFailure(result);
                return Unit.INSTANCE;
            case 2:
                CoroutineSingletons coroutineSingletons3 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ThemeAttrs.throwIfFailure(result);
                return Unit.INSTANCE;
            default:
                CoroutineSingletons coroutineSingletons4 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ThemeAttrs.throwIfFailure(result);
                return Unit.INSTANCE;
        }
    }
}
