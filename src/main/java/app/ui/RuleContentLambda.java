/*
 * Composes a top app bar and the icon button placed in it. Any kind other than 0 draws the bar
 * with a fixed title key, the theme's bar colour and default insets, and passes a nested kind 0
 * instance over the same ConfigItem as the bar's third argument. Kind 0 draws an icon button whose
 * click runs a remembered DeferredUnitAction over that item.
 */
package app.ui;

import app.composition.ComposeSupportKt;
import app.functions.Function0;
import app.functions.Function2;
import app.layout.BarInsets;
import app.layout.LayoutElement;
import app.material.ButtonComponents;
import app.material.LocalColorScheme;
import app.material.ThemeColors;
import app.material.TopBarColors;
import app.material.TopBarDefaults;
import app.material.TopBars;
import app.model.ConfigItem;
import app.modifier.ComposedModifier;
import app.modifier.Modifier;
import app.modifier.ModifierCompanion;
import app.runtime.Composer;
import app.runtime.ComposerEmpty;
import app.stdlib.Unit;

public final class RuleContentLambda implements Function2 {
    public final ConfigItem ruleForm;

    public final int kind;

    public RuleContentLambda(ConfigItem configItem, int i) {
        this.kind = i;
        this.ruleForm = configItem;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        ConfigItem configItem = this.ruleForm;
        switch (i) {
            case 0:
                Composer composer = (Composer) obj;
                // The body is skipped only when the flags' low two bits are 2 and the composer may
                // skip; the other branch uses the same test.
                if ((((Number) obj2).intValue() & 3) != 2 || !composer.getSkipping()) {
                    composer.startReplaceGroup(1102409530);
                    boolean zH = composer.changedInstance(configItem);
                    Object objN = composer.rememberedValue();
                    // The click action is rebuilt when the ConfigItem instance changes or the slot
                    // is empty, so a new item gets a new handler, while recompositions with the
                    // same item reuse the old one.
                    if (zH || objN == ComposerEmpty.EMPTY) {
                        DeferredUnitAction deferredUnitAction = new DeferredUnitAction(configItem, 2);
                        composer.updateRememberedValue(deferredUnitAction);
                        objN = deferredUnitAction;
                    }
                    Function0 function0 = (Function0) objN;
                    composer.end(false);
                    ButtonComponents.iconButton(function0, null, false, null, KeyDefaults.bodyKey, composer, 196608);
                } else {
                    composer.skipToGroupEnd();
                }
                return unit;
            default:
                Composer composer2 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) != 2 || !composer2.getSkipping()) {
                    // The modifier combines the companion with a LayoutElement built from fixed
                    // arguments; the colours come from the barColor of the scheme read from
                    // LocalColorScheme.
                    LayoutElement layoutElement = new LayoutElement(3, 3);
                    Modifier modifier = ComposedModifier.combine(ModifierCompanion.INSTANCE, layoutElement);
                    BarInsets barInsets = new BarInsets();
                    float f = TopBarDefaults.barHeight;
                    TopBarColors topBarColors = TopBarDefaults.colors(((ThemeColors) composer2.consume(LocalColorScheme.local)).barColor, composer2);
                    // The nested kind 0 lambda is passed through rememberKeyed with a fixed key
                    // and becomes the content argument of topBar.
                    TopBars.topBar(KeyDefaults.titleKey, modifier, ComposeSupportKt.rememberKeyed(-1626145857, new RuleContentLambda(configItem, 0), composer2), null, 0.0f, barInsets, topBarColors, composer2, 390, 152);
                } else {
                    composer2.skipToGroupEnd();
                }
                return unit;
        }
    }
}
