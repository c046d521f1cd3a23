/*
 * Adapts one boolean and two callbacks to a two-argument composable call, drawing them either as a
 * pair of toggle buttons or as a toggle switch.
 */
package app.proxy.editor;

import functions.Function0;
import functions.Function2;
import runtime.Composer;
import runtime.ComposerUtils;
import stdlib.Unit;

public final class DispatchAction implements Function2 {
    public final int mode;
    public final boolean flag;
    public final Function0 onEnable;
    public final Function0 onDisable;

    public DispatchAction(boolean b, Function0 function0, Function0 function1, int i, int i2) {
        // mode comes from the last constructor argument; 0 selects toggleButtons and any other
        // value selects toggleSwitch.
        this.mode = i2;
        this.flag = b;
        this.onEnable = function0;
        this.onDisable = function1;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.mode;
        Composer composer = (Composer) obj;
        switch (i) {
            case 0:
                // Both branches pass the same flag and callbacks, so only the widget differs.
                FormComponents.toggleButtons(this.flag, this.onEnable, this.onDisable, composer, ComposerUtils.updateChangedFlags(1));
                return Unit.INSTANCE;
            default:
                FormComponents.toggleSwitch(this.flag, this.onEnable, this.onDisable, composer, ComposerUtils.updateChangedFlags(1));
                return Unit.INSTANCE;
        }
    }
}
