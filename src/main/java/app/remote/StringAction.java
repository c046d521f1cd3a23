/*
 * Binds a string to a one-argument callback so it can be passed as a no-argument action. invoke
 * calls the callback with the stored string and returns x_2.a.
 */
package app.remote;

import ci.a_2;
import ci.c_2;
import nh.x_2;

public final class StringAction implements a_2 {
    public final int $id;
    public final c_2 $action;
    public final String $value;

    /**
     * The argument order (value, id, callback) differs from the field order.
     */
    public StringAction(String str, int i, c_2 function1) {
        this.$id = i;
        this.$action = function1;
        this.$value = str;
    }

    @Override // ci.a_2
    public final Object invoke() {
        // All four branches make the same call, so $id never changes the result.
        switch (this.$id) {
            case 0:
                this.$action.invoke(this.$value);
                return x_2.a;
            case 1:
                this.$action.invoke(this.$value);
                return x_2.a;
            case 2:
                this.$action.invoke(this.$value);
                return x_2.a;
            default:
                this.$action.invoke(this.$value);
                return x_2.a;
        }
    }
}
