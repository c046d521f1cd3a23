/*
 * Defers one call: a stored one-argument action is bound to a stored remote configuration document
 * and run later through the no-argument invoke.
 */
package app.ui;

import app.functions.Function0;
import app.functions.Function1;
import app.stdlib.Unit;
import remote.config.RemoteConfigurationDocument;

public final class ActionInvoker2 implements Function0 {
    public final Function1 action;

    public final RemoteConfigurationDocument argument;

    public final int kind;

    public ActionInvoker2(Function1 action, RemoteConfigurationDocument argument, int i) {
        this.kind = i;
        this.action = action;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        // Either value of kind leads to the same single call of action with argument; the action's
        // own result is dropped and Unit is returned.
        switch (kind) {
            case 0:
                action.invoke(argument);
                break;
            default:
                action.invoke(argument);
        }
        return Unit.INSTANCE;
    }
}
