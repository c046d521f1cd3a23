/*
 * Renders one button inside a composition; its click handler wraps an action thunk and a state
 * holder. The variant chooses the button content and the leading argument of the handler. Each
 * branch runs the same steps: skip if nothing changed, open a replaceable group, reuse or rebuild
 * the remembered handler, close the group, then draw the button. The handler is kept in the
 * composer's remembered slot, so recompositions reuse the same instance while the action stays the
 * same.
 */
package app.settings;

import app.tunnel.ConfigActions;
import app.tunnel.DashActions;
import core.Unit;
import functions.Function2;
import functions.Thunk;
import runtime.Composer;
import runtime.ComposerEmpty;
import runtime.MutableState;
import widgets.ButtonKt;

public final class TunnelStatusContent implements Function2 {
    public final int variant;
    public final Thunk action;
    public final MutableState state;

    public TunnelStatusContent(int i, Thunk thunk, MutableState mutableState) {
        this.variant = i;
        this.action = thunk;
        this.state = mutableState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                Composer composer = (Composer) obj;
                // When the low two bits of the flags equal 2 and skipping is allowed, the button
                // is left as previously drawn.
                if ((((Number) obj2).intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                    return Unit.INSTANCE;
                }
                // Each branch uses its own group key so that one variant's remembered slot is not
                // mistaken for another's. Every start needs its matching end before the button is
                // drawn.
                composer.startReplaceableGroup(123395609);
                Thunk thunk = this.action;
                boolean changed = composer.changed(thunk);
                Object rememberedValue2 = composer.rememberedValue();
                // A handler is built on first composition, while the slot is still empty, or when
                // the action differs from last time. Only the action is compared, so a new state
                // holder paired with the same action keeps the older handler.
                if (changed || rememberedValue2 == ComposerEmpty.Empty) {
                    rememberedValue2 = new ActionLambda(thunk, this.state);
                    composer.updateRememberedValue(rememberedValue2);
                }
                Thunk thunk2 = (Thunk) rememberedValue2;
                composer.endReplaceableGroup(false);
                // Variant 0 takes its button content from TextLabels.thirdArg.
                ButtonKt.Button(thunk2, null, false, null, null, null, TextLabels.thirdArg, composer, 805306368, 510);
                return Unit.INSTANCE;
            case 1:
                Composer composer2 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer2.getSkipping()) {
                    composer2.skipToGroupEnd();
                    return Unit.INSTANCE;
                }
                composer2.startReplaceableGroup(-1774955414);
                Thunk thunk3 = this.action;
                boolean changed2 = composer2.changed(thunk3);
                Object rememberedValue3 = composer2.rememberedValue();
                if (changed2 || rememberedValue3 == ComposerEmpty.Empty) {
                    // Variant 1 builds its handler with leading argument 1 and draws
                    // DashActions.ITEM_H as content.
                    rememberedValue3 = new ActionLambda(1, thunk3, this.state);
                    composer2.updateRememberedValue(rememberedValue3);
                }
                Thunk thunk4 = (Thunk) rememberedValue3;
                composer2.endReplaceableGroup(false);
                ButtonKt.Button(thunk4, null, false, null, null, null, DashActions.ITEM_H, composer2, 805306368, 510);
                return Unit.INSTANCE;
            default:
                Composer composer3 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer3.getSkipping()) {
                    composer3.skipToGroupEnd();
                    return Unit.INSTANCE;
                }
                composer3.startReplaceableGroup(-1263666846);
                Thunk thunk5 = this.action;
                boolean changed3 = composer3.changed(thunk5);
                Object rememberedValue4 = composer3.rememberedValue();
                if (changed3 || rememberedValue4 == ComposerEmpty.Empty) {
                    // Any other variant builds with leading argument 2 and draws
                    // ConfigActions.ITEM_T as content.
                    rememberedValue4 = new ActionLambda(2, thunk5, this.state);
                    composer3.updateRememberedValue(rememberedValue4);
                }
                Thunk thunk6 = (Thunk) rememberedValue4;
                composer3.endReplaceableGroup(false);
                ButtonKt.Button(thunk6, null, false, null, null, null, ConfigActions.ITEM_T, composer3, 805306368, 510);
                return Unit.INSTANCE;
        }
    }
}
