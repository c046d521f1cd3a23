/*
 * Keeps state and time for owner.t0, re-entering it from invokeSuspend with zeros for both long
 * arguments and itself.
 */
package gestures;

public final class SixthStepContinuation extends vh.c_2 {
    public int state;
    public final g1_2 owner;
    public Object result;
    public long time;

    public SixthStepContinuation(g1_2 owner, vh.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.owner.t0(0L, 0L, this);
    }
}
