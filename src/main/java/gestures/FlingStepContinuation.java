/*
 * Saves label, original, initialTransform and offset across a call to owner.a, which it re-enters
 * from invokeSuspend.
 */
package gestures;

public final class FlingStepContinuation extends vh.c_2 {
    public g2 label;
    public oh.c_2 original;
    public di.a_2 initialTransform;
    public float offset;
    public final g2 owner;
    public int state;
    public Object result;

    public FlingStepContinuation(g2 owner, vh.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        // Passes null for both leading arguments; the saved fields travel in this object.
        return this.owner.a(null, null, this);
    }
}
