/*
 * Holds state for e0_2.L0 and passes itself back into L0, along with its owner, when invokeSuspend
 * runs.
 */
package gestures;

public final class FirstStepContinuation extends vh.c_2 {
    public e0_2 label;
    public int state;
    public final e0_2 owner;
    public Object result;

    public FirstStepContinuation(e0_2 owner, vh.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // OR-ing MIN_VALUE keeps the low bits, e.g. 1 becomes 0x80000001.
        this.state |= Integer.MIN_VALUE;
        return e0_2.L0(this.owner, this);
    }
}
