/*
 * Composable content for a text button whose click handler is a TrimmedInputAction. The handler is
 * built from the callback and the state and remembered across recompositions. Mode selects the
 * group key, which inputs rebuild the handler, the action mode and the button content. Mode 0 uses
 * action mode 0 with confirmButtonContent, mode 1 uses action mode 1 with applyButtonContent, mode
 * 2 uses action mode 2 with geoIpButtonContent, and any other mode uses action mode 4 with
 * undoIcon. Every branch first checks the changed bits so that an unchanged call can skip its
 * work.
 */
package app.ui;

import functions.Function0;
import functions.Function1;
import functions.Function2;
import lang.Unit;
import material.ButtonComponents;
import runtime.Composer;
import runtime.ComposerEmpty;
import runtime.MutableState;

public final class FormButtonRenderer implements Function2 {
    public final Function1 callback;
    public final int mode;
    public final MutableState state;

    @Override
    public final Object invoke(Object rawComposer, Object rawChanged) {
        Composer composer = (Composer) rawComposer;
        switch (this.mode) {
            case 0:
                // When the low two bits of rawChanged equal 2 and the composer allows skipping,
                // nothing is rebuilt or drawn. Any other value, for example 3, renders the button.
                if ((((Number) rawChanged).intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // startReplaceGroup must be matched by the end(false) below, around the
                    // remember block, so that group starts and ends stay balanced in the composer.
                    composer.startReplaceGroup(2030434823);
                    Function1 callback = this.callback;
                    // The bitwise | runs both changed() checks on every pass instead of stopping
                    // at the first one that returns true.
                    boolean changed = composer.changed(callback) | composer.changed(this.state);
                    Object remembered = composer.rememberedValue();
                    // A new handler is created when an input changed or when nothing was stored
                    // yet, which shows up as ComposerEmpty.Empty on first composition. Otherwise
                    // the stored instance is reused, so the click lambda stays the same object
                    // between recompositions.
                    if (changed || remembered == ComposerEmpty.Empty) {
                        // Action mode 0 sends the state value untrimmed.
                        remembered = new TrimmedInputAction(callback, this.state, 0);
                        composer.updateRememberedValue(remembered);
                    }
                    Function0 onClick = (Function0) remembered;
                    composer.end(false);
                    ButtonComponents.textButton(onClick, null, false, null, null, null, ConstantTable.confirmButtonContent, composer, 805306368, 510);
                }
                return Unit.INSTANCE;
            case 1:
                if ((((Number) rawChanged).intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    composer.startReplaceGroup(-927687498);
                    Function1 callback2 = this.callback;
                    // Only the callback is compared here. A different state object on its own does
                    // not rebuild the handler, which keeps the state it was first built with.
                    boolean changed2 = composer.changed(callback2);
                    Object remembered2 = composer.rememberedValue();
                    if (changed2 || remembered2 == ComposerEmpty.Empty) {
                        // Action mode 1 sends the value trimmed.
                        remembered2 = new TrimmedInputAction(callback2, this.state, 1);
                        composer.updateRememberedValue(remembered2);
                    }
                    Function0 onClick2 = (Function0) remembered2;
                    composer.end(false);
                    ButtonComponents.textButton(onClick2, null, false, null, null, null, ConstantTable.applyButtonContent, composer, 805306368, 510);
                }
                return Unit.INSTANCE;
            case 2:
                if ((((Number) rawChanged).intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    composer.startReplaceGroup(-1476330854);
                    Function1 callback3 = this.callback;
                    // As in mode 0, both the callback and the state invalidate the stored handler.
                    boolean changed3 = composer.changed(callback3) | composer.changed(this.state);
                    Object remembered3 = composer.rememberedValue();
                    if (changed3 || remembered3 == ComposerEmpty.Empty) {
                        remembered3 = new TrimmedInputAction(callback3, this.state, 2);
                        composer.updateRememberedValue(remembered3);
                    }
                    Function0 onClick3 = (Function0) remembered3;
                    composer.end(false);
                    ButtonComponents.textButton(onClick3, null, false, null, null, null, ComposableLambdas2.geoIpButtonContent, composer, 805306368, 510);
                }
                return Unit.INSTANCE;
            default:
                if ((((Number) rawChanged).intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    composer.startReplaceGroup(-926665098);
                    Function1 callback4 = this.callback;
                    // As in mode 1, only the callback is compared, so a new state object is not
                    // picked up until the callback also changes.
                    boolean changed4 = composer.changed(callback4);
                    Object remembered4 = composer.rememberedValue();
                    if (changed4 || remembered4 == ComposerEmpty.Empty) {
                        // Action mode 4 also sends the trimmed string.
                        remembered4 = new TrimmedInputAction(callback4, this.state, 4);
                        composer.updateRememberedValue(remembered4);
                    }
                    Function0 onClick4 = (Function0) remembered4;
                    composer.end(false);
                    ButtonComponents.textButton(onClick4, null, false, null, null, null, MenuIcons.undoIcon, composer, 805306368, 510);
                }
                return Unit.INSTANCE;
        }
    }

    public FormButtonRenderer(Function1 callback, MutableState state, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.state = state;
    }
}
