/*
 * Composable callback that draws a label and value pair with one of five row composables chosen by
 * mode. Mode 0 uses twoLineHeader, 1 uses LabeledValueRow, 2 uses showKeyValueRow, 3 uses
 * weightedPairRow, and any other value uses DualTextRow. Each target gets the label first, then
 * the value, the composer and updateChangedFlags(1).
 */
package app.ui;

import app.proxy.editor.FormComponents;
import app.ui3.DashboardComponents;
import app.ui3.DetailComposables;
import app.ui3.PolicyScreensKt;
import app.ui3.ProxyComponents;
import functions.Function2;
import lang.Unit;
import runtime.Composer;
import runtime.ComposerUtils;

public final class RouteInvoker implements Function2 {
    public final String label;
    public final int mode;
    public final String value;

    @Override
    public final Object invoke(Object rawComposer, Object rawChanged) {
        // The casts require a Composer and a non-null Integer. The changed value is not forwarded.
        Composer composer = (Composer) rawComposer;
        ((Integer) rawChanged).getClass();
        switch (mode) {
            case 0:
                ProxyComponents.twoLineHeader(this.label, this.value, composer, ComposerUtils.updateChangedFlags(1));
                break;
            case 1:
                FormComponents.LabeledValueRow(this.label, this.value, composer, ComposerUtils.updateChangedFlags(1));
                break;

            case 2:
                DashboardComponents.showKeyValueRow(this.label, this.value, composer, ComposerUtils.updateChangedFlags(1));
                break;
            case 3:
                DetailComposables.weightedPairRow(this.label, this.value, composer, ComposerUtils.updateChangedFlags(1));
                break;
            // Any mode outside 0 to 3, including negative values, ends up here.
            default:
                PolicyScreensKt.DualTextRow(this.label, this.value, composer, ComposerUtils.updateChangedFlags(1));
                break;
        }
        return Unit.INSTANCE;
    }

    /**
     * The third argument is discarded. Label and value come before mode in the parameter list.
     */
    public RouteInvoker(String label, String value, int unused, int mode) {
        this.mode = mode;
        this.label = label;
        this.value = value;
    }
}
