/*
 * Captures every value and callback the connection section needs, then renders it when invoked
 * with a composer. invoke ignores the integer it receives and passes the result of
 * b_2.C(115015681) as the final flags argument.
 */
package app.remote;

import app.util2.RemoteComposablesKt;

import ci.a_2;
import ci.c_2;
import ci.e_2;
import nh.x_2;
import u0.b_2;
import u0.p_2;

public final class ConfigFormLambda implements e_2 {
    public final boolean $enabled;
    public final String $host;
    public final String $name;
    public final c_2 $onDelete;
    public final a_2 $onDismiss;
    public final c_2 $onReset;
    public final c_2 $onSave;
    public final a_2 $onSubmit;
    public final c_2 $onValueChange;
    public final String $password;
    public final boolean $visible;

    /**
     * The trailing int is not stored. Arguments go into same-named fields in order, and
     * connectionSection receives them in that same order.
     */
    public ConfigFormLambda(String str, String str2, String str3, boolean z, boolean z2, c_2 function1, c_2 function12, c_2 function13, c_2 function14, a_2 thunk, a_2 thunk2, int i) {
        this.$name = str;
        this.$host = str2;
        this.$password = str3;
        this.$enabled = z;
        this.$visible = z2;
        this.$onValueChange = function1;
        this.$onSave = function12;
        this.$onReset = function13;
        this.$onDelete = function14;
        this.$onDismiss = thunk;
        this.$onSubmit = thunk2;
    }

    @Override // ci.e_2
    public final Object invoke(Object obj, Object obj2) {
        p_2 composer = (p_2) obj;
        ((Number) obj2).intValue();
        // The constant is fixed, so every invocation passes the same flags.
        int changed = b_2.C(115015681);
        RemoteComposablesKt.connectionSection(this.$name, this.$host, this.$password, this.$enabled, this.$visible, this.$onValueChange, this.$onSave, this.$onReset, this.$onDelete, this.$onDismiss, this.$onSubmit, composer, changed);
        return x_2.a;
    }
}
