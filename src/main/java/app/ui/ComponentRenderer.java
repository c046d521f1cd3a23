/*
 * Composable callback that draws one of two screens with the stored action: mode 0 draws
 * MainScreenKt.BioVerifyScreen, and any other mode draws OnboardWizardKt.showTopBar.
 */
package app.ui;

import app.ui3.OnboardWizardKt;
import functions.Function0;
import functions.Function2;
import lang.Unit;
import runtime.Composer;
import runtime.ComposerUtils;

public final class ComponentRenderer implements Function2 {
    public final Function0 action;
    public final int mode;

    @Override
    public final Object invoke(Object rawComposer, Object rawChanged) {
        // rawComposer must be a Composer and rawChanged a non-null Integer, or these casts throw.
        // The changed value is not used after the check, and both calls pass updateChangedFlags(1)
        // instead.
        Composer composer = (Composer) rawComposer;
        ((Integer) rawChanged).getClass();
        switch (this.mode) {
            case 0:
                MainScreenKt.BioVerifyScreen(this.action, composer, ComposerUtils.updateChangedFlags(1));
                break;
            default:
                OnboardWizardKt.showTopBar(this.action, composer, ComposerUtils.updateChangedFlags(1));
                break;
        }
        return Unit.INSTANCE;
    }

    /**
     * The first argument is discarded. Only mode and action are kept.
     */
    public ComponentRenderer(int unused, int mode, Function0 action) {
        this.mode = mode;
        this.action = action;
    }
}
