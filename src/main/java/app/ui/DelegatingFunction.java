/*
 * Renders the action controls of one configuration document through one of two composables chosen
 * by kind. Both receive the stored document and three actions along with the composer, and invoke
 * returns Unit.INSTANCE.
 */
package app.ui;

import app.chute.core.ChuteConfigurationDocument;
import app.ui3.ConfigScreensKt;
import di.Function0;
import di.Function2;
import oh.Unit;
import runtime.Composer;
import runtime.ComposerUtils;

/**
 * Composable content that renders the actions of a configuration item; {@code kind} selects the layout.
 */
public final class DelegatingFunction implements Function2 {
    public final int kind;
    public final ChuteConfigurationDocument context;
    public final Function0 firstAction;
    public final Function0 secondAction;
    public final Function0 thirdAction;

    public DelegatingFunction(ChuteConfigurationDocument $context, Function0 $firstAction, Function0 $secondAction, Function0 $thirdAction, int unused, int kind) {
        this.kind = kind;
        this.context = $context;
        this.firstAction = $firstAction;
        this.secondAction = $secondAction;
        this.thirdAction = $thirdAction;
    }

    @Override
    public final Object invoke(Object $composer, Object $changed) {
        // kind 0 selects ConfigItemActions and any other value selects ConfigItemButtons. Both
        // receive the document, the three actions in stored order and 1 for updateChangedFlags, so
        // only kind decides the layout.
        switch (kind) {
            default:
                ConfigScreensKt.ConfigItemButtons(context, firstAction, secondAction, thirdAction, (Composer) $composer, ComposerUtils.updateChangedFlags(1));
                break;
            case 0:
                ConfigScreensKt.ConfigItemActions(context, firstAction, secondAction, thirdAction, (Composer) $composer, ComposerUtils.updateChangedFlags(1));
                break;
        }
        return Unit.INSTANCE;
    }
}
