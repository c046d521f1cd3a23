/*
 * Saves label and original for e0_2.N0; invokeSuspend stores the resumed value, sets the sign bit
 * of state and re-enters N0 with the owner.
 */
package gestures;

public final class ThirdStepContinuation extends vh.c_2 {
    public e0_2 label;
    public p_2 original;
    public int state;
    public final e0_2 owner;
    public Object value;

    public ThirdStepContinuation(e0_2 owner, vh.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        this.state |= Integer.MIN_VALUE;
        return e0_2.N0(this.owner, null, this);
    }
}
