/*
 * Renders one piece of text in composition, choosing among ten composables by kind; each gets the
 * same stored string and the composer. It serves as a two-argument content callback whose second
 * argument, the changed flags, is checked to be an Integer and then discarded.
 */
package app.ui;

import app.functions.Function2;
import app.proxy.editor.FormComponents;
import app.runtime.Composer;
import app.runtime.ComposerUtils;
import app.stdlib.Unit;
import app.ui2.DialogComponents;
import app.ui3.ConfigScreensKt;
import app.ui3.ProxyComponents;
import app.ui3.TailscaleScreens;
import app.ui3.TextRows;
import app.ui3.WifiScreens;

public final class EditorActionLambda2 implements Function2 {
    public final String text;
    public final int kind;

    public EditorActionLambda2(String text, int i, int kind) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int kind = this.kind;
        Composer composer = (Composer) obj;
        ((Integer) obj2).intValue();
        // Each case passes updateChangedFlags(1) as fresh flags except ErrorText, which gets 49;
        // any kind outside 0 to 8, including negative values, falls through to showCaption.
        switch (kind) {
            case 0:
                ConfigScreensKt.ConfigHeading(this.text, composer, ComposerUtils.updateChangedFlags(1));
                break;
            case 1:
                TextRows.TextRow(this.text, composer, ComposerUtils.updateChangedFlags(1));
                break;
            case 2:
                ProxyComponents.titleLabel(this.text, composer, ComposerUtils.updateChangedFlags(1));
                break;
            case 3:
                MainScreenKt.AnimatedTitle(this.text, composer, ComposerUtils.updateChangedFlags(1));
                break;
            case 4:
                MainScreenKt.TitleCard(this.text, composer, ComposerUtils.updateChangedFlags(1));
                break;
            case 5:
                WifiScreens.BodyText(this.text, composer, ComposerUtils.updateChangedFlags(1));
                break;
            case 6:
                WifiScreens.CaptionText(this.text, composer, ComposerUtils.updateChangedFlags(1));
                break;
            case 7:
                FormComponents.ErrorText(this.text, composer, ComposerUtils.updateChangedFlags(49));
                break;
            case 8:
                TailscaleScreens.TailscaleText(this.text, composer, ComposerUtils.updateChangedFlags(1));
                break;
            default:
                DialogComponents.showCaption(this.text, composer, ComposerUtils.updateChangedFlags(1));
                break;
        }
        return Unit.INSTANCE;
    }
}
