/*
 * Renders one of two settings screens from values captured at construction: kind 0 shows
 * PolicyTestScreen with a boolean, an object and two Thunk callbacks, and kind 1 shows
 * NameValueScreen with a name and value string. Each invoke draws only from the stored fields and
 * returns Unit.INSTANCE.
 */
package app.settings;

import app.base.Unit;
import app.functions.Function2;
import app.functions.Thunk;
import app.runtime.ComposeUtils;
import app.runtime.Composer;
import app.util2.NameValueScreen;
import app.util2.PolicyTestScreen;

public final class ComposableDispatcher implements Function2 {
    /**
     * Set by the constructors, 0 by the first and 1 by the second; invoke treats every nonzero
     * value as the NameValueScreen case.
     */
    public final int kind;
    public final Object name;
    public final Object value;
    public final Thunk action;
    public final boolean enabled;
    public final int mask;

    public ComposableDispatcher(boolean booleanValue, Object obj, Thunk thunk, Thunk thunk2, int i) {
        this.kind = 0;
        this.enabled = booleanValue;
        this.name = obj;
        this.action = thunk;
        // Holds a Thunk here, which invoke casts back for PolicyTestScreen.
        this.value = thunk2;
        this.mask = i;
    }

    public ComposableDispatcher(int changed, int mask, Thunk action, String name, String value, boolean enabled) {
        this.kind = 1;
        this.name = name;
        this.value = value;
        this.action = action;
        this.enabled = enabled;
        this.mask = mask;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        switch (this.kind) {
            case 0:
                Composer composer2 = (Composer) composer;
                ((Integer) changed).intValue();
                // The lowest bit of mask is forced on before updateChangedFlags, so a mask of 4 is
                // sent as updateChangedFlags(5).
                PolicyTestScreen.showPolicyTest(this.enabled, this.name, this.action, (Thunk) this.value, composer2, ComposeUtils.updateChangedFlags(this.mask | 1));
                break;
            default:
                Composer composer3 = (Composer) composer;
                ((Integer) changed).intValue();
                // Here the flags are always updateChangedFlags(1), and mask travels as a separate
                // last argument.
                NameValueScreen.show((String) this.name, (String) this.value, this.action, this.enabled, composer3, ComposeUtils.updateChangedFlags(1), this.mask);
                break;
        }
        return Unit.INSTANCE;
    }
}
