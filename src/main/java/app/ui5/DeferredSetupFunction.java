/*
 * Stores the arguments for one of two deferred calls and makes that call each time invoke runs
 * with two arguments. The constructor chosen sets mode: the String-based constructor sets 0 and
 * leads to SetupHelper.run, and the List-based one sets 1 and leads to b9.b8_2.d. The items,
 * options and handler fields are held as Object and cast back in invoke to the types the matching
 * constructor took, so mode and the stored types must stay in step.
 */
package app.ui5;

import java.util.List;

public final class DeferredSetupFunction implements ci.e_2 {
    public final int mode;
    public final int flags;
    public final String name;
    public final Object items;
    public final Object options;
    public final ci.a_2 callback;
    public final nh.c_2 handler;

    public DeferredSetupFunction(String nameValue, String itemsValue, ci.a_2 callback, ci.f_2 options, ci.c_2 handler, int unused, int flags) {
        mode = 0;
        this.name = nameValue;
        this.items = itemsValue;
        this.callback = callback;
        this.options = options;
        this.handler = handler;
        this.flags = flags;
    }

    public DeferredSetupFunction(int flags, String nameValue, List items, List options, ci.a_2 callback, ci.a_2 handler, int unused) {
        mode = 1;
        this.flags = flags;
        this.name = nameValue;
        this.items = items;
        this.options = options;
        this.callback = callback;
        this.handler = handler;
    }

    @Override // ci.e_2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                String str = (String) this.items;
                ci.f_2 composeFunction3 = (ci.f_2) this.options;
                ci.c_2 function1 = (ci.c_2) this.handler;
                u0.p_2 composer = (u0.p_2) obj;
                ((Integer) obj2).getClass();
                int i = u0.b_2.C(1);
                SetupHelper.run(this.name, str, this.callback, composeFunction3, function1, composer, i, this.flags);
                break;
            default:
                List list = (List) this.items;
                List list2 = (List) this.options;
                ci.a_2 thunk = (ci.a_2) this.handler;
                u0.p_2 composer2 = (u0.p_2) obj;
                ((Integer) obj2).getClass();
                int i2 = u0.b_2.C(1);
                b9.b8_2.d(this.flags, this.name, list, list2, this.callback, thunk, composer2, i2);
                break;
        }
        return nh.x_2.a;
    }
}
