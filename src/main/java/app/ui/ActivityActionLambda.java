/*
 * Adapts three LicenseActivity render methods to a two-argument function: the action field picks
 * the method, and flags, with bit 0 forced on, is passed to it along with the composer.
 */
package app.ui;

import com.calreza.chute.LicenseActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import u0.b_2;
import u0.p_2;

/**
 * Thin adapter - hosts Compose lambdas and forwards to {@link LicenseActivity}.
 */
public final class ActivityActionLambda implements Function2 {

    /** Switch selector (0/1/2). */
    public final int action;
    public final LicenseActivity activity;
    public final int flags;

    public ActivityActionLambda(LicenseActivity activity, int flags, int action) {
        this.action = action;
        this.activity = activity;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        int action = this.action;
        Unit unit = Unit.INSTANCE;
        int flags = this.flags;
        LicenseActivity activity = this.activity;
        p_2 composer = (p_2) composerArg;
        ((Integer) changedArg).getClass();
        int initialFlag = LicenseActivity.initialFlag;
        switch (action) {
            case 0:
                // For example, flags 0 becomes 1 and flags 3 stays 3 before b_2.A is applied.
                int changed = b_2.A(flags | 1);
                activity.renderProFeatures(changed, composer);
                return unit;
            case 1:
                int changed2 = b_2.A(flags | 1);
                activity.renderDivider(changed2, composer);
                return unit;
            // Any action other than 0 or 1, including negative values, renders the unlock title.
            default:
                int changed3 = b_2.A(flags | 1);
                activity.renderUnlockTitle(changed3, composer);
                return unit;
        }
    }
}
