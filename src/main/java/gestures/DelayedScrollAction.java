/*
 * A two-argument callable that copies itself around its first argument, then hands that argument's
 * s1_2, that object's j field and the stored delay to s1_2.a.
 */
package gestures;

import app.ui3.c9_2;

public final class DelayedScrollAction extends vh.i implements di.e_2 {
    public final long delayMillis;
    public Object label;

    public DelayedScrollAction(long delayMillis, th.c_2 completion) {
        super(2, completion);
        this.delayMillis = delayMillis;
    }

    @Override
    public final th.c_2 create(Object obj, th.c_2 completion) {
        DelayedScrollAction action = new DelayedScrollAction(this.delayMillis, completion);
        action.label = obj;
        return action;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        DelayedScrollAction action = (DelayedScrollAction) create((q1_2) obj, (th.c_2) obj2);
        oh.x_2 unit = oh.x_2.a;
        action.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        uh.a_2 suspended = uh.a_2.COROUTINE_SUSPENDED;
        c9_2.e(obj);
        s1_2 logic = ((q1_2) this.label).a;
        s1_2.a(logic, logic.j, this.delayMillis, 1);
        return oh.x_2.a;
    }
}
