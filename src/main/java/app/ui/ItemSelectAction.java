/*
 * Click handler that passes its captured PolicyOption to the callback. Both branches do the same
 * thing, so mode has no effect.
 */
package app.ui;

import app.chute.core.PolicyOption;
import functions.Function0;
import functions.Function1;
import lang.Unit;

public final class ItemSelectAction implements Function0 {
    public final PolicyOption option;
    public final int mode;
    public final Function1 callback;

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // The option is fixed when the handler is built, so a later click still delivers
                // that same option even if the list has changed since.
                this.callback.invoke(this.option);
                break;
            default:
                this.callback.invoke(this.option);
                break;
        }
        return Unit.INSTANCE;
    }

    public ItemSelectAction(Function1 callback, PolicyOption option, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.option = option;
    }
}
