/*
 * One class serving two renderers, chosen by the constructor that runs. The first constructor sets
 * kind 0 and stores three ci.a_2 callbacks and a g1.r_2 for LicenseUpsellKt.upsellDialog. The
 * second sets kind 1 and stores a LicenseState and three ci.c_2 callbacks for
 * ConfigScreens.ConfigItem. The fields are typed broadly so both shapes fit, and invoke casts them
 * back according to kind.
 */
package app.license;

import app.license.LicenseState;
import app.util2.ConfigScreens;

public final class LicenseSwitchLambda implements ci.e_2 {
    public final int flags;

    public final int kind;
    public final boolean visible;
    public final Object primary;
    public final nh.c_2 secondary;
    public final nh.c_2 tertiary;
    public final Object extra;

    public LicenseSwitchLambda(boolean visible, ci.a_2 primary, ci.a_2 secondary, ci.a_2 tertiary, g1.r_2 modifier, int flags) {
        // kind must agree with the stored shapes, because invoke's casts rely on it.
        kind = 0;
        this.visible = visible;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.extra = modifier;
        this.flags = flags;
    }

    public LicenseSwitchLambda(LicenseState state, boolean visible, ci.c_2 secondary, ci.c_2 tertiary, ci.c_2 extra, int flags) {
        kind = 1;
        primary = state;
        this.visible = visible;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.extra = extra;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object composer, Object i) {
        switch (kind) {
            case 0: {
                // These casts hold because kind 0 is set only by the first constructor.
                ci.a_2 primary = (ci.a_2) this.primary;
                ci.a_2 secondary = (ci.a_2) this.secondary;
                ci.a_2 tertiary = (ci.a_2) this.tertiary;
                g1.r_2 modifier = (g1.r_2) this.extra;
                u0.p_2 composer1 = (u0.p_2) composer;
                ((Integer) i).getClass();
                // The lowest flag bit is set before the call, so flags 0 becomes 1; the second
                // argument must be a non-null Integer.
                int changed = u0.b_2.C(flags | 1);
                LicenseUpsellKt.upsellDialog(visible, primary, secondary, tertiary, modifier, composer1, changed);
                return nh.x_2.a;
            }
            default: {
                // Any kind other than 0 lands here, where the stored values are cast back to the
                // second constructor's types.
                LicenseState state = (LicenseState) this.primary;
                ci.c_2 secondary = (ci.c_2) this.secondary;
                ci.c_2 tertiary = (ci.c_2) this.tertiary;
                ci.c_2 extra = (ci.c_2) this.extra;
                u0.p_2 composer1 = (u0.p_2) composer;
                ((Integer) i).getClass();
                int changed = u0.b_2.C(flags | 1);
                ConfigScreens.ConfigItem(state, visible, secondary, tertiary, extra, composer1, changed);
                return nh.x_2.a;
            }
        }
    }
}
