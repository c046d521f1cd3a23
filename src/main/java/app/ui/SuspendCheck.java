/*
 * A single suspend lambda type serves five one-step checks selected by mode. create clones the
 * lambda with the same mode and stores the incoming value in payload. invoke casts the value to
 * that mode's type, calls create, and runs invokeSuspend with Unit. Each check rethrows a failed
 * result first. Four modes then return a Boolean test of payload, and mode 2 logs an error and
 * returns Unit.
 */
package app.ui;

import android.util.Log;
import app.ui3.ThemeAttrs;
import app.vpn2.ChuteVpnSnapshot;
import app.vpn2.RunState;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import n4.h0_2;
import n4.z0_2;
import qi.p0_2;
import u0.n1_2;

public final class SuspendCheck extends SuspendLambda implements Function2 {

    /** Selects which of the five checks this instance runs. */
    public final int mode;
    /**
     * Set only through create, which assigns it on each fresh instance before invokeSuspend reads
     * it.
     */
    public Object payload;

    public SuspendCheck(int arity, Continuation continuation, int mode) {
        super(arity, continuation);
        this.mode = mode;
    }

    /**
     * Values above 3 or below 0 produce a mode 4 instance, and every copy passes arity 2 to the
     * superclass.
     */
    @Override
    public final Continuation create(Object value, Continuation continuation) {

        switch (this.mode) {
            case 0:

                SuspendCheck suspendCheckForA = new SuspendCheck(2, continuation, 0);
                suspendCheckForA.payload = value;
                return suspendCheckForA;

            case 1:

                SuspendCheck suspendCheckForB = new SuspendCheck(2, continuation, 1);
                suspendCheckForB.payload = value;
                return suspendCheckForB;

            case 2:

                SuspendCheck suspendCheckForC = new SuspendCheck(2, continuation, 2);
                suspendCheckForC.payload = value;
                return suspendCheckForC;

            case 3:

                SuspendCheck suspendCheckForD = new SuspendCheck(2, continuation, 3);
                suspendCheckForD.payload = value;
                return suspendCheckForD;

            default:

                SuspendCheck suspendCheckForE = new SuspendCheck(2, continuation, 4);
                suspendCheckForE.payload = value;
                return suspendCheckForE;

        }

    }

    /**
     * Each cast matches the payload type used by invokeSuspend, so a value of another type throws
     * ClassCastException here.
     */
    @Override
    public final Object invoke(Object value, Object continuation) {

        switch (this.mode) {
            case 0:

                return ((SuspendCheck) create((ChuteVpnSnapshot) value, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);

            case 1:

                return ((SuspendCheck) create((z0_2) value, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);

            case 2:

                // Mode 2 returns Unit itself instead of the result of invokeSuspend.
                SuspendCheck suspendCheckForC = (SuspendCheck) create((String) value, (Continuation) continuation);
                Unit resultForC = Unit.INSTANCE;
                suspendCheckForC.invokeSuspend(resultForC);
                return resultForC;

            case 3:

                return ((SuspendCheck) create((p0_2) value, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);

            default:

                return ((SuspendCheck) create((n1_2) value, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);

        }

    }

    @Override
    public final Object invokeSuspend(Object result) {
        int mode = this.mode;
        boolean matched = false;
        switch (mode) {
            case 0:
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                // If result holds a failure, it is thrown before payload is read.
                ThemeAttrs.throwIfFailure(result);
                RunState runState = ((ChuteVpnSnapshot) this.payload).status;
                // True when the snapshot status is STOPPED or FAILED, and false for any other
                // status.
                return (runState == RunState.STOPPED || runState == RunState.FAILED) ? true : matched;
            case 1:
                CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ThemeAttrs.throwIfFailure(result);
                // True for any payload that is not an h0_2, including null.
                return !((z0_2) this.payload instanceof h0_2);
            case 2:
                CoroutineSingletons coroutineSingletons3 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ThemeAttrs.throwIfFailure(result);
                String str = (String) this.payload;
                // The payload string is appended to a fixed error message, and nothing is returned
                // besides Unit.
                Log.e("FirebaseSessions", "Error failed to fetch the remote configs: " + str);
                return Unit.INSTANCE;
            case 3:
                CoroutineSingletons coroutineSingletons5 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ThemeAttrs.throwIfFailure(result);
                // True for every value except p0_2.START.
                return ((p0_2) this.payload) != p0_2.START ? true : matched;
            default:
                CoroutineSingletons coroutineSingletons6 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ThemeAttrs.throwIfFailure(result);
                // True only when the payload is n1_2.ShutDown.
                return ((n1_2) this.payload) == n1_2.ShutDown ? true : matched;
        }
    }
}
