/*
 * Keeps label, original and state for m1_2.b and re-enters that method from invokeSuspend.
 */
package gestures;

public final class EighthStepContinuation extends vh.c_2 {
    public y1.e0_2 label;
    public y1.k_2 original;
    public int state;
    public Object result;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Only the sign bit is added; the lower bits stay as they were.
        this.state |= Integer.MIN_VALUE;
        return m1_2.b(null, null, this);
    }

    public EighthStepContinuation(th.c_2 completion) {
        super(completion);
    }
}
