/*
 * Binds a Profile to a one-argument callback so it can be passed as a no-argument action. invoke
 * calls the callback with the stored profile and returns x_2.a.
 */
package app.remote;

import ci.a_2;
import ci.c_2;
import nh.x_2;

public final class ClickAction implements a_2 {
    public final int $id;
    public final c_2 $action;
    public final Profile $argument;

    public ClickAction(c_2 function1, Profile profile, int i) {
        this.$id = i;
        this.$action = function1;
        this.$argument = profile;
    }

    @Override // ci.a_2
    public final Object invoke() {
        // All three branches make the same call, including default for any $id beyond 0 and 1, so
        // $id never changes what happens.
        switch (this.$id) {
            case 0:
                this.$action.invoke(this.$argument);
                return x_2.a;
            case 1:
                this.$action.invoke(this.$argument);
                return x_2.a;
            default:
                this.$action.invoke(this.$argument);
                return x_2.a;
        }
    }
}
