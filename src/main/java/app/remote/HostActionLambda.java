/*
 * Holds the arguments for one of two form renderers, selected by $id, and calls it when invoked
 * with a composer. Id 0 renders a profile form from a Profile, and id 1 renders the license
 * activity's mail-and-key form. As in the other wrappers, the fields are shared between the two
 * uses, and casts in invoke recover their real types.
 */
package app.remote;

import app.util2.RemoteComposablesKt;

import com.calreza.chute.LicenseActivity;

import ci.a_2;
import ci.c_2;
import ci.e_2;
import nh.x_2;
import u0.b_2;
import u0.p_2;

public final class HostActionLambda implements e_2 {
    public final int $id;
    public final boolean $onToggle;
    public final c_2 $onValueChange;
    public final a_2 $onReset;
    public final Object $onUse;
    public final Object $this_RemoteHostsScreen;
    public final String $value;
    public final String $valueState;

    /**
     * Sets $id to 0 and stores the third string in $onUse, which case 0 casts back to String. The
     * trailing int is not stored.
     */
    public HostActionLambda(Profile profile, String str, String str2, String str3, boolean z, a_2 thunk, c_2 function1, int i) {
        this.$id = 0;
        this.$this_RemoteHostsScreen = profile;
        this.$value = str;
        this.$valueState = str2;
        this.$onUse = str3;
        this.$onToggle = z;
        this.$onReset = thunk;
        this.$onValueChange = function1;
    }

    /**
     * Sets $id to 1 and stores a second callback in $onUse, which the default branch casts to c_2.
     */
    public HostActionLambda(LicenseActivity licenseActivity, String str, String str2, boolean z, c_2 function1, c_2 function12, a_2 thunk, int i) {
        this.$id = 1;
        this.$this_RemoteHostsScreen = licenseActivity;
        this.$value = str;
        this.$valueState = str2;
        this.$onToggle = z;
        this.$onValueChange = function1;
        this.$onUse = function12;
        this.$onReset = thunk;
    }

    @Override // ci.e_2
    public final Object invoke(Object obj, Object obj2) {
        p_2 composer = (p_2) obj;
        ((Number) obj2).intValue();
        // The default branch handles id 1 and any other value except 0.
        switch (this.$id) {
            case 0:
                Profile profile = (Profile) this.$this_RemoteHostsScreen;
                String str = (String) this.$onUse;
                // Only this branch passes 196609 to b_2.C; the license branch passes 1.
                int changed = b_2.C(196609);
                RemoteComposablesKt.profileForm(profile, this.$value, this.$valueState, str, this.$onToggle, this.$onReset, this.$onValueChange, composer, changed);
                return x_2.a;
            default:
                LicenseActivity licenseActivity = (LicenseActivity) this.$this_RemoteHostsScreen;
                c_2 function1 = (c_2) this.$onUse;
                int i2 = LicenseActivity.DEFAULT_FLAGS;
                int changed2 = b_2.C(1);
                licenseActivity.renderMailAndKeyForm(this.$value, this.$valueState, this.$onToggle, this.$onValueChange, function1, this.$onReset, composer, changed2);
                return x_2.a;
        }
    }
}
