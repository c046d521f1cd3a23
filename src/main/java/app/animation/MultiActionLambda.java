/*
 * Captures a label object, a target object, one boolean and two flag words. On invoke it passes
 * them with the Composer to one of four composables picked by branch: a message banner, a form
 * section header, a feature list, or a status line drawn by a LicenseActivity. Each constructor
 * fixes its branch, so the constructor chosen decides which case runs and which types the casts in
 * invoke expect. For branches 0, 1 and 3 the flags are bits with the lowest bit set and extraBits
 * passes as is, while branch 2 treats both words as ordinary arguments.
 */
package app.animation;

import app.license.LicenseUpsellKt;
import app.settings.FormComponents;
import app.util2.MessageBannerKt;

import composable.ContentLambda;

import functions.Function2;

import com.calreza.chute.LicenseActivity;

import ui.Modifier2;

import java.util.List;

import core.Unit;

import anim.ValueAnimator2;

import runtime.ComposeUtils;
import runtime.Composer;

// Раздел: Вынесенные лямбды композаблов, заменяющие анонимные {@code (c, i) -> invoke()}.
// Указатель invoke указывает на конкретную группу компоновочных функций по полю {@code branch}.
public final class MultiActionLambda implements Function2 {
    public final int branch;
    public final Object target;
    public final Object label;
    public final boolean enabled;
    public final int bits;
    public final int extraBits;

    public MultiActionLambda(String label, Modifier2 mod, boolean state, int bits, int extra) {
        this.branch = 0;
        this.label = label;
        this.target = mod;
        this.enabled = state;
        this.bits = bits;
        this.extraBits = extra;
    }

    public MultiActionLambda(String label, boolean enabled, ContentLambda content, int bits, int extra) {
        this.branch = 1;
        this.label = label;
        this.enabled = enabled;
        this.target = content;
        this.bits = bits;
        this.extraBits = extra;
    }

    /**
     * Branch 2 stores the feature list in label and the boolean named lazyListState in enabled;
     * the trailing int is not stored.
     */
    public MultiActionLambda(List features, int bits, int extra, ValueAnimator2 anim, boolean lazyListState, int i) {
        this.branch = 2;
        this.label = features;
        this.bits = bits;
        this.extraBits = extra;
        this.target = anim;
        this.enabled = lazyListState;
    }

    /**
     * For branch 3 the activity provides StatusLine itself, so target must be that activity.
     */
    public MultiActionLambda(LicenseActivity activity, String title, boolean enabled, int bits, int extra) {
        this.branch = 3;
        this.target = activity;
        this.label = title;
        this.enabled = enabled;
        this.bits = bits;
        this.extraBits = extra;
    }

    @Override
    public final Object invoke(Object c, Object i) {
        switch (branch) {
            case 0: {
                String key = (String) label;
                Modifier2 mod = (Modifier2) target;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                MessageBannerKt.Banner(key, mod, enabled, c2, ComposeUtils.updateChangedFlags(bits | 1), extraBits);
                return Unit.INSTANCE;
            }
            case 1: {
                String title = (String) label;
                ContentLambda content = (ContentLambda) target;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                FormComponents.SectionHeader(title, enabled, content, c2, ComposeUtils.updateChangedFlags(bits | 1), extraBits);
                return Unit.INSTANCE;
            }
            case 2: {
                List features = (List) label;
                ValueAnimator2 anim = (ValueAnimator2) target;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                // bits and extraBits travel here as plain arguments, and the flags are built from
                // the constant 4097 rather than from bits.
                LicenseUpsellKt.featureList(features, bits, extraBits, anim, enabled, c2, ComposeUtils.updateChangedFlags(4097));
                return Unit.INSTANCE;
            }
            // Only the branch-3 constructor leads here, since branch is set solely by the
            // constructors.
            default: {
                LicenseActivity activity = (LicenseActivity) target;
                String title = (String) label;
                Composer c2 = (Composer) c;
                ((Integer) i).intValue();
                activity.StatusLine(title, enabled, c2, ComposeUtils.updateChangedFlags(bits | 1), extraBits);
                return Unit.INSTANCE;
            }
        }
    }
}
