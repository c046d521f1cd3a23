/*
 * Packages a one-argument function with a captured view state into a no-argument thunk, so the
 * function can run later against that state; invoke always returns Unit and ignores the stored
 * variant.
 */
package app.ui5;

import app.functions.Function1;
import app.functions.Thunk;
import app.model.ViewState;
import kotlin.Unit;

public final class DeferredAction implements Thunk {
    public final Function1 action;
    public final int variant;
    public final ViewState state;

    public DeferredAction(Function1 function1, ViewState viewState, int i) {
        this.variant = i;
        this.action = function1;
        this.state = viewState;
    }

    @Override // app.functions.Thunk
    public final Object invoke() {
        // Every variant applies the action to the captured state.
        switch (this.variant) {
        }
        this.action.invoke(this.state);
        return Unit.INSTANCE;
    }
}
