/*
 * Click handler that raises an integer state by one. Modes 0, 1, 3 and any other value write the
 * new value through PermissionUtil.setIntValue. Only mode 2 calls setIntValue on the state
 * directly.
 */
package app.ui;

import functions.Function0;
import lang.Unit;
import runtime.MutableIntState;

public final class IncrementAction implements Function0 {
    public final MutableIntState state;
    public final int mode;

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // The current value is read before the write, so 4 becomes 5. At Integer.MAX_VALUE
                // the addition wraps around to Integer.MIN_VALUE.
                PermissionUtil.setIntValue(this.state.getIntValue() + 1, this.state);
                break;

            case 1:
                PermissionUtil.setIntValue(this.state.getIntValue() + 1, this.state);
                break;
            case 2:
                // Mode 2 writes to the state itself instead of going through PermissionUtil.
                this.state.setIntValue(this.state.getIntValue() + 1);
                break;
            case 3:
                PermissionUtil.setIntValue(this.state.getIntValue() + 1, this.state);
                break;
            default:
                PermissionUtil.setIntValue(this.state.getIntValue() + 1, this.state);
                break;
        }
        return Unit.INSTANCE;
    }

    public IncrementAction(int mode, MutableIntState state) {
        this.mode = mode;
        this.state = state;
    }
}
