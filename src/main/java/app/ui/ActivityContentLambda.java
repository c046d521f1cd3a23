/*
 * Adapts one of two screen-drawing calls to a two-argument callback, and the constructor used
 * decides which one runs. Built with a LicenseActivity, invoke forwards the stored texts, flag and
 * callbacks to that activity's renderGroupMailAndKey. Built with a RemoteDashboardProfile, it
 * forwards them to PolicyScreensKt.ProfileItem. In both branches the first invoke argument must be
 * a Composer and the second a Number, and the call returns Unit.a.
 */
package app.ui;

import com.calreza.chute.LicenseActivity;

import app.ui3.PolicyScreensKt;
import di.Function0;
import di.Function1;
import di.Function2;
import oh.Unit;
import remote.dashboard.RemoteDashboardProfile;
import u0.Composer;
import u0.b_2;

public final class ActivityContentLambda implements Function2 {
    /**
     * Branch selector set by the constructor: 0 for the LicenseActivity form and 1 for the
     * RemoteDashboardProfile form; invoke switches on it.
     */
    public final int index;

    public final Object target;

    public final String title;

    public final String summary;

    public final boolean flag;

    public final Function1 content;

    /**
     * Holds a Function1 in the LicenseActivity form and a String in the profile form, and invoke
     * casts it to match index.
     */
    public final Object param;

    public final Function0 action;

    public ActivityContentLambda(LicenseActivity target, String title, String summary, boolean flag, Function1 content, Function1 param, Function0 action, int index) {
        this.index = 0;
        this.target = target;
        this.title = title;
        this.summary = summary;
        this.flag = flag;
        this.content = content;
        this.param = param;
        this.action = action;
    }

    public ActivityContentLambda(RemoteDashboardProfile target, String title, String summary, String param, boolean flag, Function0 action, Function1 content, int index) {
        this.index = 1;
        this.target = target;
        this.title = title;
        this.summary = summary;
        this.param = param;
        this.flag = flag;
        this.action = action;
        this.content = content;
    }

    @Override // di.Function2
    public final Object invoke(Object obj, Object obj2) {
        int which = this.index;
        Unit unit = Unit.a;
        Object param = this.param;
        Object target = this.target;
        switch (which) {
            case 0:
                LicenseActivity licenseActivity = (LicenseActivity) target;
                Function1 paramContent = (Function1) param;
                Composer composer = (Composer) obj;
                ((Number) obj2).intValue();
                int initialFlag = LicenseActivity.initialFlag;
                licenseActivity.renderGroupMailAndKey(this.title, this.summary, this.flag, this.content, paramContent, this.action, composer, b_2.A(27649));
                break;
            default:
                RemoteDashboardProfile remoteDashboardProfile = (RemoteDashboardProfile) target;
                String paramText = (String) param;
                Composer profileComposer = (Composer) obj;
                ((Number) obj2).intValue();
                PolicyScreensKt.ProfileItem(remoteDashboardProfile, this.title, this.summary, paramText, this.flag, this.action, this.content, profileComposer, b_2.A(196609));
                break;
        }
        return unit;
    }
}
