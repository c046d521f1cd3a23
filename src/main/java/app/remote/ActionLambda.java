/*
 * Wraps one of four composable calls, chosen by $id, as a two-argument callback that takes a
 * composer and an integer. Each constructor stores its target object and arguments in shared
 * fields. invoke casts those fields back to the types its branch expects and forwards them with
 * the composer. Id 0 renders status sections, 1 a profile item, 2 the license bind footer, and 3
 * an automation action item.
 */
package app.remote;

import app.util2.RemoteComposablesKt;

import com.calreza.chute.LicenseActivity;
import com.calreza.chute.automation.ChuteAutomationEditActivity;

import ci.a_2;
import ci.c_2;
import ci.e_2;
import nh.x_2;
import u0.b_2;
import u0.p_2;

/**
 * Field names do not describe their contents: $onCopy holds the target object, while $onReset and
 * $onUse hold callbacks or strings, depending on $id.
 */
public final class ActionLambda implements e_2 {
    public final int $id;
    public final Object $onCopy;
    public final a_2 $onDelete;
    public final boolean $onEdit;
    public final Object $onReset;
    public final Object $onUse;

    /**
     * Used for ids 0 and 1. $id comes from the last argument; the int before it is not stored.
     */
    public ActionLambda(Object obj, boolean z, a_2 thunk, nh.c_2 function1, nh.c_2 function12, int i, int i2) {
        this.$id = i2;
        this.$onCopy = obj;
        this.$onEdit = z;
        this.$onDelete = thunk;
        this.$onReset = function1;
        this.$onUse = function12;
    }

    /**
     * Fixes $id at 2. The trailing int is not stored.
     */
    public ActionLambda(LicenseActivity licenseActivity, String str, boolean z, c_2 function1, a_2 thunk, int i) {
        this.$id = 2;
        this.$onCopy = licenseActivity;
        this.$onUse = str;
        this.$onEdit = z;
        this.$onReset = function1;
        this.$onDelete = thunk;
    }

    /**
     * Fixes $id at 3. The first string goes to $onReset and the second to $onUse, and case 3 reads
     * them back in that order.
     */
    public ActionLambda(ChuteAutomationEditActivity chuteAutomationEditActivity, String str, String str2, boolean z, a_2 thunk, int i) {
        this.$id = 3;
        this.$onCopy = chuteAutomationEditActivity;
        this.$onReset = str;
        this.$onUse = str2;
        this.$onEdit = z;
        this.$onDelete = thunk;
    }

    @Override // ci.e_2
    public final Object invoke(Object obj, Object obj2) {
        p_2 composer = (p_2) obj;
        ((Number) obj2).intValue();
        // Each branch casts the shared fields, so a constructor call whose values do not fit its
        // id throws ClassCastException here.
        switch (this.$id) {
            case 0:
                ThemeSpec themeSpec = (ThemeSpec) this.$onCopy;
                c_2 function1 = (c_2) this.$onReset;
                c_2 function12 = (c_2) this.$onUse;
                // Only this branch passes 9 to b_2.C; the other three pass 1.
                int changed = b_2.C(9);
                RemoteComposablesKt.statusSections(themeSpec, this.$onEdit, this.$onDelete, function1, function12, composer, changed);
                return x_2.a;
            case 1:
                Profile profile = (Profile) this.$onCopy;
                a_2 thunk = (a_2) this.$onReset;
                a_2 thunk2 = (a_2) this.$onUse;
                int changed2 = b_2.C(1);
                RemoteComposablesKt.profileItem(profile, this.$onEdit, this.$onDelete, thunk, thunk2, composer, changed2);
                return x_2.a;
            case 2:
                LicenseActivity licenseActivity = (LicenseActivity) this.$onCopy;
                String str = (String) this.$onUse;
                c_2 function13 = (c_2) this.$onReset;
                int i = LicenseActivity.DEFAULT_FLAGS;
                int changed3 = b_2.C(1);
                licenseActivity.renderBindFooter(str, this.$onEdit, function13, this.$onDelete, composer, changed3);
                return x_2.a;
            // Handles id 3 and also any id other than 0–2.
            default:
                ChuteAutomationEditActivity chuteAutomationEditActivity = (ChuteAutomationEditActivity) this.$onCopy;
                String str2 = (String) this.$onReset;
                String str3 = (String) this.$onUse;
                int i2 = ChuteAutomationEditActivity.defaultCode;
                int changed4 = b_2.C(1);
                chuteAutomationEditActivity.ActionItem(str2, str3, this.$onEdit, this.$onDelete, composer, changed4);
                return x_2.a;
        }
    }
}
