/*
 * Packs the arguments of a padded spacer or divider call into a Function2, so the call can be
 * replayed later with a Composer. The classId field picks which of the two composables runs, and
 * both get the stored padding, modifier, changed mask and default mask.
 */
package app.license;

import compose.ComposeUtils;
import compose.Composer;
import functions.Function2;
import base.Unit;
import ui.Modifier2;

public final class ComposableWrapper implements Function2 {
    public final int $$changed;
    public final int $$default;
    public final int $r8$classId;
    public final float $padding;
    public final Modifier2 $widthModifier;

    /**
     * A classId of 0 selects SpacerWithPadding; any other value selects DividerWithPadding.
     */
    public ComposableWrapper(float padding, Modifier2 widthModifier, int changed, int defaultMask, int classId) {
        this.$r8$classId = classId;
        this.$padding = padding;
        this.$widthModifier = widthModifier;
        this.$$changed = changed;
        this.$$default = defaultMask;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        int classId = this.$r8$classId;
        Composer composer = (Composer) composerObject;
        ((Integer) changedObject).intValue();
        switch (classId) {
            case 0:
                // OR-ing 1 into the stored mask sets its lowest bit before
                // ComposeUtils.updateChangedFlags turns it into the flags passed on.
                int changedFlags = ComposeUtils.updateChangedFlags(this.$$changed | 1);
                LicenseUiKt.SpacerWithPadding(this.$padding, this.$widthModifier, composer, changedFlags, this.$$default);
                break;
            default:
                int changedFlags2 = ComposeUtils.updateChangedFlags(this.$$changed | 1);
                LicenseUiKt.DividerWithPadding(this.$padding, this.$widthModifier, composer, changedFlags2, this.$$default);
                break;
        }
        return Unit.INSTANCE;
    }
}
