/*
 * Composable content lambda that draws pair.second as text with ColorPalette.fontSize(12) through
 * ActionButton.text. Mode 0, mode 1 and every other mode run identical code, so mode does not
 * change what is drawn.
 */
package app.ui;

import app.ui3.ColorPalette;
import functions.Function2;
import lang.KeyValuePair;
import lang.Unit;
import material.ActionButton;
import runtime.Composer;

public final class ContentRenderer implements Function2 {
    /**
     * Only the second component of the pair is read.
     */
    public final KeyValuePair pair;
    public final int mode;

    @Override
    public final Object invoke(Object rawComposer, Object rawChanged) {
        Composer composer = (Composer) rawComposer;
        switch (this.mode) {
            case 0:
                // The text is skipped only when the low two bits of the changed argument equal 2
                // and the composer reports it may skip. For example, 6 & 3 = 2 can skip, but 3 or
                // 0 forces the text to be emitted again.
                if ((((Number) rawChanged).intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // pair.second must be a String or null, or the cast throws ClassCastException.
                    ActionButton.text((String) this.pair.second, null, 0L, ColorPalette.fontSize(12), null, null, 0L, null, 0L, 0, false, 1, 0, null, composer, 3072, 3456, 118774);
                }
                return Unit.INSTANCE;
            case 1:
                if ((((Number) rawChanged).intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    ActionButton.text((String) this.pair.second, null, 0L, ColorPalette.fontSize(12), null, null, 0L, null, 0L, 0, false, 1, 0, null, composer, 3072, 3456, 118774);
                }
                return Unit.INSTANCE;
            default:
                if ((((Number) rawChanged).intValue() & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    ActionButton.text((String) this.pair.second, null, 0L, ColorPalette.fontSize(12), null, null, 0L, null, 0L, 0, false, 1, 0, null, composer, 3072, 3456, 118774);
                }
                return Unit.INSTANCE;
        }
    }

    public ContentRenderer(KeyValuePair pair, int mode) {
        this.mode = mode;
        this.pair = pair;
    }
}
