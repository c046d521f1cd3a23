/*
 * Saves label, scope and original for e0_2.M0 and re-enters M0 from invokeSuspend, passing its
 * owner, a null second argument and itself.
 */
package gestures;

public final class SecondStepContinuation extends vh.c_2 {
    public e0_2 label;
    public x.b_2 scope;
    public o_2 original;
    public int state;
    public final e0_2 owner;
    public Object result;

    public SecondStepContinuation(e0_2 owner, vh.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return e0_2.M0(this.owner, null, this);
    }
}
