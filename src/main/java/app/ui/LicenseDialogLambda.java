/*
 * Renders one labeled row in composition, chosen by kind: a key/value row drawn by the license
 * activity for kind 0, a session stat row for kind 1, or a labeled switch input for any other
 * kind, which the six-argument constructor fixes at 2. The generic target and content fields
 * change type with kind, and invoke casts them back before delegating. The stored level is passed
 * on with bit 0 set, and flags is passed unchanged.
 */
package app.ui;

import app.functions.Function1;
import app.functions.Function2;
import app.modifier.Modifier;
import app.proxy.editor.FormComponents;
import app.runtime.Composer;
import app.runtime.ComposerUtils;
import app.runtime.MutableState;
import app.stdlib.Unit;
import app.ui3.SessionComposables;
import com.calreza.chute.LicenseActivity;

public final class LicenseDialogLambda implements Function2 {
    /**
     * Holds a String for kinds 0 and 2 and a MutableState for kind 1.
     */
    public final Object content;
    public final boolean enabled;
    public final int flags;
    public final String text;
    /**
     * Holds the LicenseActivity for kind 0, a Modifier for kind 1, and the switch's Function1
     * callback for kind 2.
     */
    public final Object target;
    public final int level;
    public final int kind;

    public LicenseDialogLambda(Object obj, String str, Object obj2, boolean z, int i, int i2, int i3) {
        this.kind = i3;
        this.target = obj;
        this.text = str;
        this.content = obj2;
        this.enabled = z;
        this.level = i;
        this.flags = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        int i2 = this.level;
        Object obj3 = this.target;
        Object obj4 = this.content;
        switch (i) {
            case 0:
                LicenseActivity licenseActivity = (LicenseActivity) obj3;
                String str = (String) obj4;
                Composer composer = (Composer) obj;
                ((Integer) obj2).intValue();
                int initialFlag = LicenseActivity.initialFlag;
                // level | 1 sets bit 0 before updateChangedFlags; for example, a stored level of 6
                // is passed as 7, and 7 stays 7.
                licenseActivity.renderKeyValueRow(this.text, str, this.enabled, composer, ComposerUtils.updateChangedFlags(i2 | 1), this.flags);
                return unit;
            case 1:
                Modifier modifier = (Modifier) obj3;
                MutableState mutableState = (MutableState) obj4;
                Composer composer2 = (Composer) obj;
                ((Integer) obj2).intValue();
                SessionComposables.renderStatRow(modifier, this.text, mutableState, this.enabled, composer2, ComposerUtils.updateChangedFlags(i2 | 1), this.flags);
                return unit;
            default:
                String str2 = (String) obj4;
                Function1 function1 = (Function1) obj3;
                Composer composer3 = (Composer) obj;
                ((Integer) obj2).intValue();
                FormComponents.LabeledSwitchInput(this.text, str2, this.enabled, function1, composer3, ComposerUtils.updateChangedFlags(i2 | 1), this.flags);
                return unit;
        }
    }

    public LicenseDialogLambda(String str, String str2, boolean z, Function1 function1, int i, int i2) {
        this.kind = 2;
        this.text = str;
        this.content = str2;
        this.enabled = z;
        this.target = function1;
        this.level = i;
        this.flags = i2;
    }
}
