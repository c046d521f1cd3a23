/*
 * Wraps an a_2 action as a two-argument e_2 callback that takes a scope and a continuation. invoke
 * builds a new instance through create with the same action, then runs invokeSuspend on it.
 * invokeSuspend passes the incoming result to c9_2.e and then calls the action once, and both
 * methods return x_2.a. Kind 0 and every other kind do the same work, except that create rebuilds
 * any non-zero kind as 1.
 */
package app.vpn2;

import di.a_2;
import di.e_2;
import app.ui3.c9_2;
import ni.u_2;
import oh.x_2;
import app.coroutines.c_2;
import vh.i;

public final class ActionCoroutine extends i implements e_2 {

    public final int kind;
    public final a_2 action;

    public ActionCoroutine(a_2 action, c_2 continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final c_2 create(Object value, c_2 continuation) {
        switch (this.kind) {
            case 0:

                return new ActionCoroutine(this.action, continuation, 0);
            default:

                return new ActionCoroutine(this.action, continuation, 1);
        }
    }

    @Override
    public final Object invoke(Object scopeArg, Object continuationArg) {
        int kind = this.kind;
        c_2 continuation = (c_2) continuationArg;
        u_2 coroutineScope = (u_2) scopeArg;
        switch (kind) {
            case 0:

                // The instance that receives invoke never runs the action itself; it builds a copy
                // with the continuation and runs that copy.
                ActionCoroutine actionCoroutine = (ActionCoroutine) create(coroutineScope, continuation);
                x_2 unit = x_2.a;
                actionCoroutine.invokeSuspend(unit);
                return unit;
            default:

                ActionCoroutine actionCoroutine2 = (ActionCoroutine) create(coroutineScope, continuation);
                x_2 unit2 = x_2.a;
                actionCoroutine2.invokeSuspend(unit2);
                return unit2;
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int kind = this.kind;
        x_2 unit = x_2.a;
        a_2 action = this.action;
        switch (kind) {
            case 0:

                uh.a_2 suspendedMarker = uh.a_2.COROUTINE_SUSPENDED;
                c9_2.e(result);
                action.invoke();
                return unit;
            default:

                uh.a_2 suspendedMarker2 = uh.a_2.COROUTINE_SUSPENDED;
                c9_2.e(result);
                action.invoke();
                return unit;
        }
    }

}
