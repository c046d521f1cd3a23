/*
 * Builds a code-submit button. It is enabled only when neither captured flag is set and the code
 * state holds exactly six characters. The click action is a TextFieldAction over the change
 * callback and the code state, and the button content is built from mode.
 */
package app.license;

import app.settings.TailscaleButtonContent;
import app.settings.TextFieldAction;

public final class LicenseCodeLambda implements ci.e_2 {
    public final boolean busy;
    public final boolean locked;
    public final ci.c_2 onCodeChange;
    public final u0.v0_2 code;

    public final boolean mode;

    /**
     * Parameter names shift on storage: disabled becomes busy, busy becomes locked, code becomes
     * onCodeChange and state becomes code.
     */
    public LicenseCodeLambda(boolean disabled, boolean busy, ci.c_2 code, u0.v0_2 state, boolean z) {
        this.busy = disabled;
        this.locked = busy;
        this.onCodeChange = code;
        this.code = state;
        this.mode = z;
    }

    @Override
    public final Object invoke(Object composer, Object i) {
        final u0.p_2 lambda = (u0.p_2) composer;
        if ((((Number) i).intValue() & 3) == 2 && lambda.C()) {
            lambda.T();
        } else {
            final boolean busy = this.busy;
            final u0.v0_2 code = this.code;
            // Example: with both flags false and a six-character code, enabled is true; five or
            // seven characters make it false.
            final boolean enabled = !busy && !locked && ((String) code.getValue()).length() == 6;
            lambda.Z(-1180898168);
            final ci.c_2 onCodeChange = this.onCodeChange;
            // The non-short-circuit | makes sure f is called on both the callback and the state.
            boolean changedState = lambda.f(onCodeChange) | lambda.f(code);
            Object value = lambda.N();
            // A new TextFieldAction is built and handed to k0 when either f call returned true or
            // N() returned u0.l_2.a; otherwise the value from N() is reused.
            if (changedState || value == u0.l_2.a) {
                value = new TextFieldAction(onCodeChange, code, 1);
                lambda.k0(value);
            }
            final ci.a_2 action = (ci.a_2) value;
            lambda.p(false);
            // The content passed in is built from mode with variant 4.
            r0.t3_2.i(action, null, enabled, null, null, null, c1.k_2.d(-396455188, new TailscaleButtonContent(mode, 4), lambda), lambda, 805306368, 506);
        }
        return nh.x_2.a;
    }
}
