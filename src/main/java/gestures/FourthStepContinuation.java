/*
 * Keeps label, original and state for d2_2.g and re-enters it from invokeSuspend, passing two
 * nulls and itself.
 */
package gestures;

public final class FourthStepContinuation extends vh.c_2 {
    public y1.e0_2 label;
    public y1.k_2 original;
    public int state;
    public Object result;

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return d2_2.g(null, null, this);
    }

    public FourthStepContinuation(th.c_2 completion) {
        super(completion);
    }
}
