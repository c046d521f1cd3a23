/*
 * Combines three composable list rows and a byte-array handler behind one Function2, chosen by
 * kind. Kinds 0 and 1 and the default pass, respectively, a String, an AppInfo or a
 * RemotePolicyOption, together with the boolean flag and a Function0, to showEmptyState,
 * showSelectableItem or SummaryItem. Kind 2 instead treats its arguments as a byte array and an
 * Error and returns whatever KLDoHUtils.b returns.
 */
package app.ui;

import app.diagnostics.AppInfo;
import app.ui3.AppListScreenKt;
import app.ui3.PolicyScreensKt;
import com.CalreZa.KLNEKit.DNS.KLDoHUtils;
import di.Function0;
import di.Function2;
import di.f_2;
import oh.Unit;
import remote.dashboard.RemotePolicyOption;
import u0.Composer;
import u0.b_2;

public final class MultiModeAction implements Function2 {
    public final int kind;
    public final boolean shouldSave;
    public final Object subject;
    public final Object extra;

    /**
     * Only this constructor gives kind 2. It stores the f_2 and the byte array that are later
     * handed to KLDoHUtils.b together with the flag.
     */
    public MultiModeAction(f_2 callback, byte[] bArr, boolean z) {
        this.kind = 2;
        this.subject = callback;
        this.extra = bArr;
        this.shouldSave = z;
    }

    /**
     * Here kind comes from i2. The switch maps 0, 1 and 2 to their own cases and any other value
     * to the SummaryItem row, and subject must match that case's cast.
     */
    public MultiModeAction(Object obj, boolean z, Function0 function0, int i, int i2) {
        this.kind = i2;
        this.subject = obj;
        this.shouldSave = z;
        this.extra = function0;
    }

    public MultiModeAction(boolean z, String str, Function0 function0, int i) {
        this.kind = 0;
        this.shouldSave = z;
        this.subject = str;
        this.extra = function0;
    }

    @Override // di.Function2
    public final Object invoke(Object p0, Object p1) {
        Integer num;
        int i = 1;
        switch (this.kind) {
            case 0:
                Composer composer = (Composer) p0;
                num = (Integer) p1;
                String str = (String) this.subject;
                Function0 function0 = (Function0) this.extra;
                num.getClass();
                AppListScreenKt.showEmptyState(this.shouldSave, str, function0, composer, b_2.A(1));
                return Unit.a;
            case 1:
                Composer composer2 = (Composer) p0;
                num = (Integer) p1;
                AppInfo appInfo = (AppInfo) this.subject;
                Function0 function02 = (Function0) this.extra;
                num.getClass();
                AppListScreenKt.showSelectableItem(appInfo, this.shouldSave, function02, composer2, b_2.A(9));
                return Unit.a;
            case 2:
                // Unlike the other kinds, p0 and p1 here are not a Composer and an Integer; an
                // argument of the wrong type throws ClassCastException.
                return KLDoHUtils.b((f_2) this.subject, (byte[]) this.extra, this.shouldSave, (byte[]) p0, (Error) p1);
            default:
                Composer composer3 = (Composer) p0;
                num = (Integer) p1;
                RemotePolicyOption remotePolicyOption = (RemotePolicyOption) this.subject;
                Function0 function03 = (Function0) this.extra;
                num.getClass();
                PolicyScreensKt.SummaryItem(remotePolicyOption, this.shouldSave, function03, composer3, b_2.A(i));
                return Unit.a;
        }
    }
}
