/*
 * Renders a row in composition chosen by kind. The constructor taking a LicenseActivity and an
 * ActivatedLicense sets kind 0 and has the activity draw that license's device item. The
 * constructor taking a String and a Function1 sets kind 1 and draws a checkbox row from
 * DashboardComponents. Both pass the two booleans unchanged and fresh changed flags of
 * updateChangedFlags(1), and the flags argument of invoke is only checked to be an Integer.
 */
package app.ui;

import app.functions.Function1;
import app.functions.Function2;
import app.license.ActivatedLicense;
import app.runtime.Composer;
import app.runtime.ComposerUtils;
import app.stdlib.Unit;
import app.ui3.DashboardComponents;
import com.calreza.chute.LicenseActivity;

public final class LicenseScreenLambda implements Function2 {
    /**
     * Holds the ActivatedLicense for kind 0 and the checkbox's Function1 callback for kind 1.
     */
    public final Object content;

    public final boolean enabled;

    public final boolean visible;

    public final int kind;

    /**
     * Holds the LicenseActivity for kind 0 and the String shown by the checkbox row for kind 1.
     */
    public final Object target;

    public LicenseScreenLambda(LicenseActivity licenseActivity, ActivatedLicense activatedLicense, boolean z, boolean z2, int i) {
        this.kind = 0;
        this.target = licenseActivity;
        this.content = activatedLicense;
        this.enabled = z;
        this.visible = z2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        Object obj3 = this.content;
        Object obj4 = this.target;
        switch (i) {
            case 0:
                LicenseActivity licenseActivity = (LicenseActivity) obj4;
                ActivatedLicense activatedLicense = (ActivatedLicense) obj3;
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                int i2 = LicenseActivity.initialFlag;
                licenseActivity.renderDeviceItem(activatedLicense, this.enabled, this.visible, composer, ComposerUtils.updateChangedFlags(1));
                return unit;
            default:
                String str2 = (String) obj4;
                Function1 function1 = (Function1) obj3;
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).intValue();
                DashboardComponents.showCheckboxRow(str2, this.enabled, this.visible, function1, composer2, ComposerUtils.updateChangedFlags(1));
                return unit;
        }
    }

    public LicenseScreenLambda(String str, boolean z, boolean z2, Function1 function1, int i) {
        this.kind = 1;
        this.target = str;
        this.enabled = z;
        this.visible = z2;
        this.content = function1;
    }
}
