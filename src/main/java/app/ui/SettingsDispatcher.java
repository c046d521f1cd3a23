/*
 * A two-argument function holding three object slots and a callback. Given a composer and an
 * Integer, it casts the slots to the types its kind expects and renders one of ten screens: app
 * lists, a filterable list, an update download dialog, settings sections, onboarding steps or
 * session tabs. The general constructor takes the kind from its last argument, so its caller must
 * supply slots whose runtime types fit that branch; the StructuredConfigDraft constructor fixes
 * kind 4. Kinds 0 to 8 each have a branch, any other kind shows the session tabs, and every branch
 * returns Unit.
 */
package app.ui;

import app.chute.core.ChuteConfigurationDocument;
import app.config.StructuredConfigDraft;
import app.onboarding.OnboardingState;
import app.session.ChuteSession;
import app.ui3.AppListScreenKt;
import app.ui3.DownloadDialog;
import app.ui3.GeneralSettingsScreens;
import app.ui3.OnboardWizardKt;
import app.ui3.PolicyScreensKt;
import app.ui3.SessionScreenKt;
import config.AppListMode;
import java.util.List;
import java.util.Set;
import script.expr.ScriptExpression;
import update.UpdateInfo;

public final class SettingsDispatcher implements di.Function2 {
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    /**
     * Cast per branch to Function1 for kinds 0, 1, 2, 4, 5 and the default, or to Function0 for
     * kinds 3, 6, 7 and 8.
     */
    public final oh.c_2 callback;

    /**
     * onChange is kept in callback and onBack in arg2; branch 4 reads them back as arg1, callback,
     * arg2, arg3, so renderGeneralSection receives draft, onChange, onBack and title in that
     * order.
     */
    public SettingsDispatcher(StructuredConfigDraft draft, di.Function1 onChange, di.Function0 onBack, String title, int i) {
        this.kind = 4;
        this.arg1 = draft;
        this.callback = onChange;
        this.arg2 = onBack;
        this.arg3 = title;
    }

    /**
     * The kind comes from i2; the slots are stored in parameter order.
     */
    public SettingsDispatcher(Object arg1, Object arg2, Object arg3, oh.c_2 callback, int i, int i2) {
        this.kind = i2;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.callback = callback;
    }

    @Override // di.Function2
    public final Object invoke(Object obj, Object obj2) {
        di.Function1 function1;
        int i3 = this.kind;
        oh.Unit unit = oh.Unit.INSTANCE;
        // Read once into locals: obj3 is always callback, obj4 arg3, obj5 arg2 and obj6 arg1, so
        // each branch below lists its arguments in terms of these.
        Object obj3 = this.callback;
        Object obj4 = this.arg3;
        Object obj5 = this.arg2;
        Object obj6 = this.arg1;
        switch (i3) {
            case 0:
                ProfileViewModel profileViewModel = (ProfileViewModel) obj6;
                AppListMode appListMode = (AppListMode) obj5;
                g1.r_2 modifier = (g1.r_2) obj4;
                di.Function1 function12 = (di.Function1) obj3;
                u0.Composer composer = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                AppListScreenKt.showAppListScreen(profileViewModel, appListMode, modifier, function12, composer, u0.b_2.A(49));
                break;
            case 1:
                List items = (List) obj6;
                b0.c0_2 appSelectionConfig = (b0.c0_2) obj5;
                Set set = (Set) obj4;
                function1 = (di.Function1) obj3;
                u0.Composer composer2 = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                AppListScreenKt.showAppSelectionList(items, appSelectionConfig, set, function1, composer2, u0.b_2.A(1));
                break;
            case 2:
                String str2 = (String) obj6;
                List list = (List) obj5;
                di.Function0 function0 = (di.Function0) obj4;
                function1 = (di.Function1) obj3;
                u0.Composer composer3 = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                MainScreenKt.FilterableList(str2, list, function0, function1, composer3, u0.b_2.A(385));
                break;
            case 3:
                UpdateInfo updateInfo = (UpdateInfo) obj6;
                di.Function0 function02 = (di.Function0) obj5;
                di.Function0 function03 = (di.Function0) obj4;
                di.Function0 function04 = (di.Function0) obj3;
                u0.Composer composer4 = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                DownloadDialog.showDownloadDialog(updateInfo, function02, function03, function04, composer4, u0.b_2.A(197041));
                break;
            // The only branch that passes callback before arg2, matching how the kind 4
            // constructor stores onChange and onBack.
            case 4:
                ((Integer) obj2).intValue();
                GeneralSettingsScreens.renderGeneralSection((StructuredConfigDraft) obj6, (di.Function1) obj3, (di.Function0) obj5, (String) obj4, (u0.Composer) obj, u0.b_2.A(1));
                break;
            case 5:
                ((Integer) obj2).intValue();
                PolicyScreensKt.TailscaleConfigScreen((String) obj6, (di.Function0) obj5, (di.Function0) obj4, (di.Function1) obj3, (u0.Composer) obj, u0.b_2.A(1));
                break;
            case 6:
                ((Integer) obj2).intValue();
                OnboardWizardKt.showWelcome((di.Function0) obj6, (di.Function0) obj5, (di.Function0) obj4, (di.Function0) obj3, (u0.Composer) obj, u0.b_2.A(1));
                break;
            case 7:
                ((Integer) obj2).intValue();
                OnboardWizardKt.showVerifyStep((OnboardingState) obj6, (ScriptExpression) obj5, (di.Function0) obj4, (di.Function0) obj3, (u0.Composer) obj, u0.b_2.A(9));
                break;
            case 8:
                ((Integer) obj2).intValue();
                OnboardWizardKt.showImportComplete((ChuteConfigurationDocument) obj6, (List) obj5, (List) obj4, (di.Function0) obj3, (u0.Composer) obj, u0.b_2.A(1));
                break;
            // Reached for any kind outside 0 to 8, which only the general constructor can set.
            default:
                ((Integer) obj2).intValue();
                SessionScreenKt.showSessionTabs((ChuteSession) obj6, (List) obj5, (List) obj4, (di.Function1) obj3, (u0.Composer) obj, u0.b_2.A(1));
                break;
        }
        return unit;
    }
}
