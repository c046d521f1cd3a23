/*
 * Wraps a no-argument action and runs it according to kind. Kinds 0, 1, 2 and any value outside 0
 * to 4 simply invoke the action and return Unit. Kind 3 does the same but skips a null action.
 * Kind 4 hands the action to KLLwIPTUNBackend.runCallback and returns whatever that returns.
 */
package app.ui;

import com.CalreZa.KLNEKit.TUN.TCP.KLLwIPTUNBackend;

public final class RunnableWrapper implements di.Function0 {
    public final int kind;
    public final di.Function0 action;

    public RunnableWrapper(int i, di.Function0 function0) {
        this.kind = i;
        this.action = function0;
    }

    @Override // di.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.action.invoke();
                return oh.Unit.INSTANCE;
            case 1:
                this.action.invoke();
                return oh.Unit.INSTANCE;
            case 2:
                this.action.invoke();
                return oh.Unit.INSTANCE;
            case 3:
                // Only this branch checks for null; in kinds 0, 1, 2 and default, a null action
                // throws NullPointerException when invoked.
                if (this.action != null) {
                    this.action.invoke();
                }
                return oh.Unit.INSTANCE;
            case 4:
                return KLLwIPTUNBackend.runCallback(this.action);
            default:
                this.action.invoke();
                return oh.Unit.INSTANCE;
        }
    }
}
