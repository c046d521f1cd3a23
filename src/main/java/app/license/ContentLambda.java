/*
 * Holds the arguments of one UpsellSlot composable call and replays them when it is invoked with a
 * Composer. Every field is final and set once in the constructor, so each replay passes the same
 * values. The switch on classId has two branches, and both copy the fields into locals and make
 * the same UpsellSlot call, so the outcome does not depend on classId. Each invoke returns
 * Unit.INSTANCE.
 */
package app.license;

import compose.ComposeUtils;
import compose.Composer;
import functions.Function2;
import functions.Thunk;
import base.Unit;
import ui.Modifier2;

public final class ContentLambda implements Function2 {
    public final int $$changed;
    public final int $r8$classId;
    public final boolean $checked;
    public final float $checkedElevation;
    public final boolean $enabled;
    public final Thunk $leadingIcon;
    public final Modifier2 $modifier;
    public final Thunk $supportingText;
    /**
     * Unlike the float checkedElevation, this is a boxed Integer, so it can hold null, and it is
     * passed to UpsellSlot as it is.
     */
    public final Integer $tonalElevation;
    public final Thunk $trailingIcon;

    /**
     * Arguments are stored exactly as given; changed is the caller's change mask, and invoke
     * reuses it on every call.
     */
    public ContentLambda(boolean enabled, boolean checked, Integer tonalElevation, float checkedElevation, Thunk leadingIcon, Thunk trailingIcon, Thunk supportingText, Modifier2 modifier, int changed, int classId) {
        this.$r8$classId = classId;
        this.$enabled = enabled;
        this.$checked = checked;
        this.$tonalElevation = tonalElevation;
        this.$checkedElevation = checkedElevation;
        this.$leadingIcon = leadingIcon;
        this.$trailingIcon = trailingIcon;
        this.$supportingText = supportingText;
        this.$modifier = modifier;
        this.$$changed = changed;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        switch (this.$r8$classId) {
            case 0: {
                Composer composer = (Composer) composerObject;
                ((Integer) changedObject).intValue();
                boolean enabled = this.$enabled;
                boolean checked = this.$checked;
                Integer tonalElevation = this.$tonalElevation;
                float checkedElevation = this.$checkedElevation;
                Thunk leadingIcon = this.$leadingIcon;
                Thunk trailingIcon = this.$trailingIcon;
                Thunk supportingText = this.$supportingText;
                Modifier2 modifier = this.$modifier;
                // Bit 0 of the stored mask is set before updateChangedFlags on every invoke, so
                // repeated calls pass equal flags.
                int changedFlags = ComposeUtils.updateChangedFlags(this.$$changed | 1);
                LicenseUpsellKt.UpsellSlot(enabled, checked, tonalElevation, checkedElevation, leadingIcon, trailingIcon, supportingText, modifier, composer, changedFlags);
                break;
            }
            default: {
                Composer composer = (Composer) composerObject;
                ((Integer) changedObject).intValue();
                boolean enabled = this.$enabled;
                boolean checked = this.$checked;
                Integer tonalElevation = this.$tonalElevation;
                float checkedElevation = this.$checkedElevation;
                Thunk leadingIcon = this.$leadingIcon;
                Thunk trailingIcon = this.$trailingIcon;
                Thunk supportingText = this.$supportingText;
                Modifier2 modifier = this.$modifier;
                int changedFlags = ComposeUtils.updateChangedFlags(this.$$changed | 1);
                LicenseUpsellKt.UpsellSlot(enabled, checked, tonalElevation, checkedElevation, leadingIcon, trailingIcon, supportingText, modifier, composer, changedFlags);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
