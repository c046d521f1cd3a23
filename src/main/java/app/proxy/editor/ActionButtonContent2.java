/*
 * Renders one of three text buttons whose click handler clears a shared boolean state and then
 * runs a supplied action. The mode chosen at construction picks both the ResetFlagAction variant
 * and the content passed to ButtonComponents.textButton. Each call receives a Composer and a
 * changed-flags integer, and the handler is kept in the composer's remembered slot so that
 * recompositions reuse it.
 */
package app.proxy.editor;

import app.dashboard.ComposableLambdas2;
import app.dashboard.LambdaCache;
import functions.Function0;
import functions.Function2;
import material.ButtonComponents;
import runtime.Composer;
import runtime.ComposerEmpty;
import runtime.MutableState2;
import stdlib.Unit;

public final class ActionButtonContent2 implements Function2 {
    /**
     * Selects the branch in invoke: 0 and 1 have their own content, and every other value takes
     * the last branch.
     */
    public final int mode;
    public final Function0 action;
    public final MutableState2 flagState;

    public ActionButtonContent2(int i, Function0 function0, MutableState2 mutableState2) {
        this.mode = i;
        this.action = function0;
        this.flagState = mutableState2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.mode;
        switch (i) {
            case 0:
                Composer composer = (Composer) obj;
                // Only the low two bits of the second argument are tested, and only the value 2
                // with a skipping composer skips the button; for example 6 & 3 = 2 can skip, while
                // 3 & 3 = 3 always renders.
                if ((((Number) obj2).intValue() & 3) != 2 || !composer.isSkipping()) {
                    // Each branch opens a replace group under its own key, which keeps the
                    // remembered handlers of the three modes apart.
                    composer.startReplaceGroup(123362969);
                    boolean changed = composer.changed(this.action);
                    Object remembered = composer.rememberedValue();
                    // A new handler is built when action differs from the one the composer
                    // recorded, or when the slot still holds the empty sentinel as on first
                    // composition; a change of flagState alone keeps the earlier handler.
                    if (changed || remembered == ComposerEmpty.INSTANCE) {
                        remembered = new ResetFlagAction(this.action, this.flagState);
                        composer.updateRememberedValue(remembered);
                    }
                    // Closing the group here leaves the button's own composition outside the group
                    // that holds only the remembered handler.
                    composer.endGroup(false);
                    ButtonComponents.textButton((Function0) remembered, null, false, null, null, null, ProxyDefaults.proxyDefaultSix, composer, 805306368, 510);
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 1:
                Composer composer2 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer2.isSkipping()) {
                    composer2.startReplaceGroup(-1775029110);
                    boolean changed2 = composer2.changed(this.action);
                    Object remembered2 = composer2.rememberedValue();
                    if (changed2 || remembered2 == ComposerEmpty.INSTANCE) {
                        remembered2 = new ResetFlagAction(1, this.action, this.flagState);
                        composer2.updateRememberedValue(remembered2);
                    }
                    composer2.endGroup(false);
                    ButtonComponents.textButton((Function0) remembered2, null, false, null, null, null, LambdaCache.dnsDetailsEntry, composer2, 805306368, 510);
                } else {
                    composer2.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            default:
                Composer composer3 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer3.isSkipping()) {
                    composer3.startReplaceGroup(-1263671326);
                    boolean changed3 = composer3.changed(this.action);
                    Object remembered3 = composer3.rememberedValue();
                    if (changed3 || remembered3 == ComposerEmpty.INSTANCE) {
                        remembered3 = new ResetFlagAction(2, this.action, this.flagState);
                        composer3.updateRememberedValue(remembered3);
                    }
                    composer3.endGroup(false);
                    ButtonComponents.textButton((Function0) remembered3, null, false, null, null, null, ComposableLambdas2.iconLambda, composer3, 805306368, 510);
                } else {
                    composer3.skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }
}
