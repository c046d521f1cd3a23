/*
 * Adapts three composables to a two-argument function that shares the label, enabled, flags and
 * extra fields. The constructor that is used sets mode and the type stored in target: a
 * LicenseActivity for mode 0, an r_2 for mode 1, and an f_2 for mode 2. invoke casts target back
 * to that type and forwards to renderCaption, MessageCards.ShowMessageCard or
 * FormComponents.SectionCard. In each case the composer and flags with bit 0 set are passed along.
 */
package app.ui;

import app.proxy.editor.FormComponents;
import app.ui3.MessageCards;
import app.composition.f_2;
import com.calreza.chute.LicenseActivity;
import g1.r_2;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import u0.b_2;
import u0.p_2;

public final class DispatchLambda2 implements Function2 {

    /**
     * Set only by the constructors, so in practice it is 0, 1 or 2; the default branch handles 2.
     */
    public final int mode;
    public final Object target;
    public final String label;
    public final boolean enabled;
    public final int flags;
    public final int extra;

    public DispatchLambda2(LicenseActivity licenseActivity, String str, boolean enabledFlag, int flags, int extra) {

        this.mode = 0;
        this.target = licenseActivity;
        this.label = str;
        this.enabled = enabledFlag;
        this.flags = flags;
        this.extra = extra;
    }

    public DispatchLambda2(String str, r_2 modifier, boolean enabledFlag, int flags, int extra) {

        this.mode = 1;
        this.label = str;
        this.target = modifier;
        this.enabled = enabledFlag;
        this.flags = flags;
        this.extra = extra;

    }

    public DispatchLambda2(String str, boolean enabledFlag, f_2 composableLambda, int flags, int extra) {

        this.mode = 2;
        this.label = str;
        this.enabled = enabledFlag;
        this.target = composableLambda;
        this.flags = flags;
        this.extra = extra;

    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {

        int mode = this.mode;
        Unit unit = Unit.INSTANCE;

        // Despite the local name, this is the flags field, which becomes the changed argument
        // after bit 0 is set.
        int count = this.flags;
        Object target = this.target;

        switch (mode) {

            case 0:

                LicenseActivity licenseActivity = (LicenseActivity) target;
                p_2 composer = (p_2) composerArg;
                ((Integer) changedArg).getClass();
                int initialFlag = LicenseActivity.initialFlag;
                // For example, flags 8 becomes 9 before b_2.A.
                int changed = b_2.A(count | 1);
                licenseActivity.renderCaption(this.label, this.enabled, composer, changed, this.extra);
                return unit;

            case 1:

                r_2 modifier = (r_2) target;

                p_2 composer2 = (p_2) composerArg;
                ((Integer) changedArg).getClass();

                int changed2 = b_2.A(count | 1);
                // The message card receives the r_2 stored by the second constructor, with enabled
                // passed after it.
                MessageCards.ShowMessageCard(this.label, modifier, this.enabled, composer2, changed2, this.extra);
                return unit;

            default:

                f_2 composableLambda = (f_2) target;

                p_2 composerImpl = (p_2) composerArg;
                ((Integer) changedArg).getClass();

                int changed3 = b_2.A(count | 1);

                // The section card's body is the f_2 stored by the third constructor.
                FormComponents.SectionCard(this.label, this.enabled, composableLambda, composerImpl, changed3, this.extra);

                return unit;

        }
    }
}
