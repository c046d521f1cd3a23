package gestures;

public final class FlingAnimationStep implements z0_2 {
    public final s1_2 decayState;
    public final q1_2 scrollState;

    public FlingAnimationStep(s1_2 decayState, q1_2 scrollState) {
        this.decayState = decayState;
        this.scrollState = scrollState;
    }

    @Override
    public final float a(float f) {
        float abs = Math.abs(f);
        // A zero delta skips every check below, so it is never cancelled.
        s1_2 logic = this.decayState;
        // Stop the fling once it can no longer move in its direction or flinging has ended
        if (abs != 0.0f && (f > 0.0f && !logic.a.canScrollForward() || f < 0.0f && !logic.a.canScrollBackward() || !(Boolean) logic.g.invoke())) {
            throw new fh.e_2("The fling animation was cancelled", 5);
        }
        // The delta goes out through g and d, and the consumed amount comes back through f and c.
        long scrollDelta = logic.d(logic.g(f));
        return logic.c(logic.f(this.scrollState.a(2, scrollDelta)));
    }
}
