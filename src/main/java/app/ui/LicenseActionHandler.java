/*
 * Adapts the license screen renderer to a two-argument composable callback. The constructor
 * captures a license state, a pass list result, two flags, a string and four actions. invoke calls
 * LicenseActivity.renderLicenseContent with all of them plus the supplied Composer. The second
 * invoke argument is never read, and the changed flags come from a fixed constant passed through
 * ComposerUtils.updateChangedFlags.
 */
package app.ui;

import com.calreza.chute.LicenseActivity;
import compose.Composer;
import compose.ComposerUtils;
import core.Unit;
import app.license.ChutePassListResult;
import app.license.LicenseState;

public final class LicenseActionHandler implements functions.Function2 {

    public final LicenseActivity activity;

    public final LicenseState licenseState;

    public final ChutePassListResult passListResult;

    public final boolean firstFlag;

    public final String text;

    public final boolean secondFlag;

    public final functions.Function0 firstAction;

    public final functions.Function0 secondAction;

    public final functions.Function0 thirdAction;

    public final functions.Function0 fourthAction;

    public LicenseActionHandler(LicenseActivity licenseActivity, LicenseState licenseState, ChutePassListResult chutePassListResult, boolean z, String str, boolean z2, functions.Function0 function0, functions.Function0 function02, functions.Function0 function03, functions.Function0 function04, int i) {
        this.activity = licenseActivity;
        this.licenseState = licenseState;
        this.passListResult = chutePassListResult;
        this.firstFlag = z;
        this.text = str;
        this.secondFlag = z2;
        this.firstAction = function0;
        this.secondAction = function02;
        this.thirdAction = function03;
        this.fourthAction = function04;
    }

    @Override // functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be a Composer, or the cast throws ClassCastException.
        Composer composer = (Composer) obj;
        // The input is the same on every call, so each recomposition passes the same derived
        // flags.
        int changedFlags = ComposerUtils.updateChangedFlags(102432769);
        this.activity.renderLicenseContent(this.licenseState, this.passListResult, this.firstFlag, this.text, this.secondFlag, this.firstAction, this.secondAction, this.thirdAction, this.fourthAction, composer, changedFlags);
        return Unit.INSTANCE;
    }
}
