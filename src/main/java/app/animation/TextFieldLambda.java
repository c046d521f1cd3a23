/*
 * Holds the arguments of a navigation row and draws it when invoked as a two-argument composable
 * callback, taking the Composer from the first argument. The second argument is only unboxed to
 * confirm it is an Integer. The flags are bits with the lowest bit set, so bits 6 becomes
 * updateChangedFlags(7), and extraBits is passed unchanged.
 */
package app.animation;

import app.util2.UiComponents;

import functions.Function2;
import functions.Thunk;

import core.Unit;

import runtime.ComposeUtils;
import runtime.Composer;

// Раздел: Вынесенные лямбды композаблов, заменяющие анонимные {@code (c, i) -> invoke()}.
public final class TextFieldLambda implements Function2 {
    public final String text;
    public final boolean singleLine;
    public final boolean enabled;
    public final String hint;
    public final Thunk onClick;
    public final int bits;
    public final int extraBits;

    public TextFieldLambda(String text, boolean singleLine, boolean enabled, String hint, Thunk onClick, int bits, int extra) {
        this.text = text;
        this.singleLine = singleLine;
        this.enabled = enabled;
        this.hint = hint;
        this.onClick = onClick;
        this.bits = bits;
        this.extraBits = extra;
    }

    @Override
    public final Object invoke(Object c, Object i) {
        Composer c2 = (Composer) c;
        ((Integer) i).intValue();
        UiComponents.NavigationRow(text, singleLine, enabled, hint, onClick, c2, ComposeUtils.updateChangedFlags(bits | 1), extraBits);
        return Unit.INSTANCE;
    }
}
