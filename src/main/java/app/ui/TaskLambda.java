/*
 * A two-argument function with three object slots, an int and a kind that picks one of nine
 * behaviours. For every kind but 3, the arguments are a composer and an Integer whose value is
 * dropped. The slots are cast and passed to the about screen, a c1.f_2 call, a traffic summary, a
 * d1.d call, a snackbar host, a DNS record row, the onboarding wizard or a titled dialog item.
 * Kind 3 instead takes a response byte array and a Throwable and returns the result of
 * KLEgressIPDetector.onResponse; every other kind returns Unit.
 */
package app.ui;

import app.dashboard.DnsRecord;
import app.ui2.DialogComponents;
import app.ui3.DashboardComponents;
import app.ui3.SessionComposables;
import app.ui3.SnackbarHostUtils;
import com.CalreZa.KLNEKit.Utils.KLEgressIPDetector;
import com.calreza.chute.AboutActivity;
import com.calreza.chute.onboarding.OnboardingWizardActivity;
import java.util.List;

public final class TaskLambda implements di.Function2 {
    public final int kind;
    /**
     * Used per kind: passed raw to renderContent in kind 0 and to onResponse in kind 3, given to
     * u0.b_2.A and then OR-ed with 1 in kind 1, and OR-ed with 1 before u0.b_2.A in the rest. For
     * example, flags 4 becomes u0.b_2.A(5) in kind 2.
     */
    public final int flags;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    public TaskLambda(Object arg1, Object arg2, Object arg3, int i, int i2) {
        this.kind = i2;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.flags = i;
    }

    /**
     * Parameter order differs from field order: the second parameter goes to arg3 and the third,
     * typed oh.c_2, to arg2.
     */
    public TaskLambda(Object arg1, Object arg3, oh.c_2 arg2, int i, int i2) {
        this.kind = i2;
        this.arg1 = arg1;
        this.arg3 = arg3;
        this.arg2 = arg2;
        this.flags = i;
    }

    @Override // di.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        int i2 = this.flags;
        oh.Unit unit = oh.Unit.INSTANCE;
        // In kind 6 and the default branch, arg3 is passed before arg2; in the other branches arg2
        // comes first.
        Object obj3 = this.arg2;
        Object obj4 = this.arg3;
        Object obj5 = this.arg1;
        switch (i) {
            case 0:
                AboutActivity aboutActivity = (AboutActivity) obj5;
                di.Function0 function0 = (di.Function0) obj3;
                di.Function1 function1 = (di.Function1) obj4;
                u0.Composer composer = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                int i3 = AboutActivity.initialFlag;
                aboutActivity.renderContent(i2, function0, function1, composer, u0.b_2.A(49));
                break;
            case 1:
                c1.f_2 composableLambda = (c1.f_2) obj5;
                u0.Composer composer2 = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                composableLambda.f(obj3, obj4, composer2, u0.b_2.A(i2) | 1);
                break;
            case 2:
                g1.r_2 modifier = (g1.r_2) obj5;
                u0.i2 mutableState = (u0.i2) obj3;
                u0.i2 mutableState2 = (u0.i2) obj4;
                u0.Composer composer3 = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                SessionComposables.renderTrafficSummary(modifier, mutableState, mutableState2, composer3, u0.b_2.A(i2 | 1));
                break;
            case 3:
                List list = (List) obj5;
                di.Function2 function2 = (di.Function2) obj3;
                String str = (String) obj4;
                // The only branch that skips the Integer cast, treats the composer slot as a byte
                // array, and returns a result other than Unit.
                byte[] bArr = (byte[]) obj;
                return KLEgressIPDetector.onResponse(this.flags, list, function2, str, bArr, (Throwable) obj2);
            case 4:
                d1.d callback = (d1.d) obj5;
                c1.f_2 composableLambda2 = (c1.f_2) obj4;
                u0.Composer composer4 = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                callback.a(obj3, composableLambda2, composer4, u0.b_2.A(i2 | 1));
                break;
            case 5:
                l0.q0_2 snackbarState = (l0.q0_2) obj5;
                g1.r_2 modifier2 = (g1.r_2) obj3;
                di.f_2 callback3 = (di.f_2) obj4;
                u0.Composer composer5 = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                SnackbarHostUtils.SnackbarHostWithState(snackbarState, modifier2, callback3, composer5, u0.b_2.A(i2 | 1));
                break;
            case 6:
                DnsRecord dnsRecord = (DnsRecord) obj5;
                di.Function1 function12 = (di.Function1) obj4;
                di.Function1 function13 = (di.Function1) obj3;
                u0.Composer composer6 = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                DashboardComponents.showEntryItem(dnsRecord, function12, function13, composer6, u0.b_2.A(i2 | 1));
                break;
            case 7:
                OnboardingWizardActivity onboardingWizardActivity = (OnboardingWizardActivity) obj5;
                di.Function0 function02 = (di.Function0) obj3;
                di.Function0 function03 = (di.Function0) obj4;
                u0.Composer composer7 = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                int i4 = OnboardingWizardActivity.initialFlag;
                onboardingWizardActivity.renderWizard(function02, function03, composer7, u0.b_2.A(i2 | 1));
                break;
            // Reached for any kind other than 0 to 7, which only the two general constructors can
            // set.
            default:
                String str2 = (String) obj5;
                di.Function0 function04 = (di.Function0) obj3;
                String str3 = (String) obj4;
                u0.Composer composer8 = (u0.Composer) obj;
                ((Integer) obj2).intValue();
                DialogComponents.showTitledItem(str2, str3, function04, composer8, u0.b_2.A(i2 | 1));
                break;
        }
        return unit;
    }

    /**
     * Fixes kind 3; the list, the two-argument function and the string fill arg1, arg2 and arg3
     * for onResponse.
     */
    public TaskLambda(int i, List list, di.Function2 function2, String str) {
        this.kind = 3;
        this.flags = i;
        this.arg1 = list;
        this.arg2 = function2;
        this.arg3 = str;
    }

    /**
     * Fixes kind 0; the first int becomes flags and is passed straight to renderContent.
     */
    public TaskLambda(AboutActivity aboutActivity, int i, di.Function0 function0, di.Function1 function1, int i2) {
        this.kind = 0;
        this.arg1 = aboutActivity;
        this.flags = i;
        this.arg2 = function0;
        this.arg3 = function1;
    }
}
