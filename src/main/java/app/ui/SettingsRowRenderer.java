/*
 * Composable callback that draws a row with a title, a subtitle, a checked flag and a click
 * handler, choosing the composable by mode. Mode 0 uses ProxyComponents.selectableRow, 1 uses
 * actionRow, 2 uses MainScreenKt.ToggleRow, 3 uses OnboardWizardKt.showOptionCard, and any other
 * value uses showHighlightCard. Every target gets its arguments in the same order.
 */
package app.ui;

import app.ui3.OnboardWizardKt;
import app.ui3.ProxyComponents;
import functions.Function0;
import functions.Function2;
import lang.Unit;
import runtime.Composer;
import runtime.ComposerUtils;

public final class SettingsRowRenderer implements Function2 {
    public final int mode;
    public final Function0 onClick;
    public final String title;
    /**
     * Passed third to every row composable, after the title and subtitle.
     */
    public final boolean checked;
    public final String subtitle;

    @Override
    public final Object invoke(Object rawComposer, Object rawChanged) {
        // Cases 0 to 3 return from inside the switch. Any value without a case, such as 4 or -1,
        // falls out of the switch to the showHighlightCard call below, which acts as the default.
        switch (this.mode) {
            case 0:
                // Each branch does its own casts, so a wrong argument type fails only when that
                // branch runs.
                Composer composer = (Composer) rawComposer;
                ((Integer) rawChanged).getClass();
                ProxyComponents.selectableRow(this.title, this.subtitle, this.checked, this.onClick, composer, ComposerUtils.updateChangedFlags(1));
                return Unit.INSTANCE;
            case 1:
                Composer composer2 = (Composer) rawComposer;
                ((Integer) rawChanged).getClass();
                ProxyComponents.actionRow(this.title, this.subtitle, this.checked, this.onClick, composer2, ComposerUtils.updateChangedFlags(1));
                return Unit.INSTANCE;
            case 2:
                Composer composer3 = (Composer) rawComposer;
                ((Integer) rawChanged).getClass();
                MainScreenKt.ToggleRow(this.title, this.subtitle, this.checked, this.onClick, composer3, ComposerUtils.updateChangedFlags(1));
                return Unit.INSTANCE;
            case 3:
                Composer composer4 = (Composer) rawComposer;
                ((Integer) rawChanged).getClass();
                OnboardWizardKt.showOptionCard(this.title, this.subtitle, this.checked, this.onClick, composer4, ComposerUtils.updateChangedFlags(1));
                return Unit.INSTANCE;
        }
        // This is reached only when mode matched none of the cases above.
        Composer composer5 = (Composer) rawComposer;
        ((Integer) rawChanged).getClass();
        OnboardWizardKt.showHighlightCard(this.title, this.subtitle, this.checked, this.onClick, composer5, ComposerUtils.updateChangedFlags(1));
        return Unit.INSTANCE;
    }

    /**
     * The first argument is discarded. Subtitle comes after title and before checked in the
     * constructor, while the field declarations list them in a different order.
     */
    public SettingsRowRenderer(int unused, int mode, Function0 onClick, String title, String subtitle, boolean checked) {
        this.mode = mode;
        this.title = title;
        this.subtitle = subtitle;
        this.checked = checked;
        this.onClick = onClick;
    }
}
