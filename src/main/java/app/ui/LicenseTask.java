/*
 * Bundles a flag, two object slots, an action and an int into a two-argument function that, given
 * a composer and an Integer, renders one of three UI pieces and returns Unit. Each constructor
 * fixes its own kind. The (int, int, Function0, String, String, boolean) form gives kind 0 and
 * ProxyComponents.clickableItem. The LicenseActivity form gives kind 1 and that activity's
 * renderManageSection. The (boolean, Object, Function0, Function0, int) form gives kind 2, handled
 * by the default branch and PolicyTestUtils.PolicyTestRow.
 */
package app.ui;

import app.ui3.PolicyTestUtils;
import app.ui3.ProxyComponents;
import com.calreza.chute.LicenseActivity;

public final class LicenseTask implements di.Function2 {
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final di.Function0 action;
    public final boolean enabled;
    /**
     * Passed unchanged as the last argument of clickableItem in kind 0, but OR-ed with 1 before
     * u0.b_2.A in kinds 1 and 2; for example, flags 6 becomes 7.
     */
    public final int flags;

    /**
     * arg1 may be any object, because the default branch passes it to PolicyTestRow without a
     * cast; the second Function0 goes to arg2.
     */
    public LicenseTask(boolean z, Object obj, di.Function0 function0, di.Function0 function02, int i) {
        this.kind = 2;
        this.enabled = z;
        this.arg1 = obj;
        this.action = function0;
        this.arg2 = function02;
        this.flags = i;
    }

    @Override // di.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        Object obj3 = this.arg1;
        int i2 = this.flags;
        oh.Unit unit = oh.Unit.INSTANCE;
        Object obj4 = this.arg2;
        switch (i) {
            case 0:
                String str = (String) obj3;
                String str2 = (String) obj4;
                u0.Composer composer = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                ProxyComponents.clickableItem(str, str2, this.action, this.enabled, composer, u0.b_2.A(1), i2);
                break;
            case 1:
                LicenseActivity licenseActivity = (LicenseActivity) obj3;
                di.Function0 function0 = (di.Function0) obj4;
                u0.Composer composer2 = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                int i3 = LicenseActivity.initialFlag;
                licenseActivity.renderManageSection(this.enabled, this.action, function0, composer2, u0.b_2.A(i2 | 1));
                break;
            default:
                di.Function0 function02 = (di.Function0) obj4;
                u0.Composer composer3 = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                // arg1 is passed uncast here, unlike in the other two branches.
                PolicyTestUtils.PolicyTestRow(this.enabled, this.arg1, this.action, function02, composer3, u0.b_2.A(i2 | 1));
                break;
        }
        return unit;
    }

    /**
     * The second int becomes flags, and the two strings fill arg1 and arg2 in the order
     * clickableItem takes them.
     */
    public LicenseTask(int i, int i2, di.Function0 function0, String str, String str2, boolean z) {
        this.kind = 0;
        this.arg1 = str;
        this.arg2 = str2;
        this.action = function0;
        this.enabled = z;
        this.flags = i2;
    }

    /**
     * arg2 holds the second Function0, which branch 1 casts back and passes after the first
     * action.
     */
    public LicenseTask(LicenseActivity licenseActivity, boolean z, di.Function0 function0, di.Function0 function02, int i) {
        this.kind = 1;
        this.arg1 = licenseActivity;
        this.enabled = z;
        this.action = function0;
        this.arg2 = function02;
        this.flags = i;
    }
}
