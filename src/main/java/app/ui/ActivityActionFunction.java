/*
 * Renders one of four composable sections, chosen by kind, which each constructor fixes. Kind 0 is
 * a LicenseActivity bind section, 1 a ChuteAutomationEditActivity labeled item, 2 the
 * RemoteDashboardSnapshot status sections and 3 a RemoteDashboardProfile row. Each constructor
 * stores its arguments in shared fields whose type depends on kind. invoke casts the fields back
 * and forwards them, with the composer it receives, to the matching render call, then returns
 * Unit.INSTANCE.
 */
package app.ui;

import app.ui3.PolicyScreensKt;
import com.calreza.chute.LicenseActivity;
import com.calreza.chute.automation.ChuteAutomationEditActivity;
import di.Function0;
import di.Function1;
import di.Function2;
import oh.Unit;
import remote.dashboard.RemoteDashboardProfile;
import remote.dashboard.RemoteDashboardSnapshot;
import runtime.Composer;
import runtime.ComposerUtils;

/**
 * Composable content shared by several screens; {@code kind} selects which one is rendered.
 */
public final class ActivityActionFunction implements Function2 {
    public final int kind;
    /**
     * These fields are typed Object because each kind stores different types in them. label is a
     * String for kinds 0 and 1, a Function1 for kind 2 and a Function0 for kind 3. extra is a
     * Function1 for kinds 0 and 2, a String for kind 1 and a Function0 for kind 3.
     */
    public final Object target;
    public final Object label;
    public final boolean enabled;
    public final Object extra;
    public final Function0 callback;

    public ActivityActionFunction(LicenseActivity $target, String $label, boolean $enabled, Function1 $extra, Function0 $callback, int source) {
        this.kind = 0;
        this.target = $target;
        this.label = $label;
        this.enabled = $enabled;
        this.extra = $extra;
        this.callback = $callback;
    }

    public ActivityActionFunction(ChuteAutomationEditActivity $target, String $label, String $extra, boolean $enabled, Function0 $callback, int source) {
        this.kind = 1;
        this.target = $target;
        this.label = $label;
        this.extra = $extra;
        this.enabled = $enabled;
        this.callback = $callback;
    }

    /**
     * Parameters do not follow field order. The final Function1 goes to label and the one before
     * it to extra, matching the order in which invoke hands them to RemoteStatusSections.
     */
    public ActivityActionFunction(RemoteDashboardSnapshot $target, boolean $enabled, Function0 $callback, Function1 $extra, Function1 $label, int source) {
        this.kind = 2;
        this.target = $target;
        this.enabled = $enabled;
        this.callback = $callback;
        this.extra = $extra;
        this.label = $label;
    }

    /**
     * The two trailing Function0 values become label and extra, and ProfileRow receives them in
     * that order.
     */
    public ActivityActionFunction(RemoteDashboardProfile $target, boolean $enabled, Function0 $callback, Function0 $label, Function0 $extra, int source) {
        this.kind = 3;
        this.target = $target;
        this.enabled = $enabled;
        this.callback = $callback;
        this.label = $label;
        this.extra = $extra;
    }

    @Override
    public final Object invoke(Object $composer, Object $changed) {
        int kindValue = this.kind;
        Unit unit = Unit.INSTANCE;
        Object extra = this.extra;
        Object label = this.label;
        Object target = this.target;
        // Each cast must match what that kind's constructor stored. A mismatched kind would throw
        // ClassCastException here.
        switch (kindValue) {
            case 1:
                ((ChuteAutomationEditActivity) target).renderLabeledItem((String) label, (String) extra, this.enabled, this.callback, (Composer) $composer, ComposerUtils.updateChangedFlags(1));
                return unit;
            case 2:
                PolicyScreensKt.RemoteStatusSections((RemoteDashboardSnapshot) target, this.enabled, this.callback, (Function1) extra, (Function1) label, (Composer) $composer, ComposerUtils.updateChangedFlags(1));
                return unit;
            case 3:
                PolicyScreensKt.ProfileRow((RemoteDashboardProfile) target, this.enabled, this.callback, (Function0) label, (Function0) extra, (Composer) $composer, ComposerUtils.updateChangedFlags(1));
                return unit;
            // default handles kind 0, the only kind the cases do not list. It passes callback
            // after extraFn, and gives updateChangedFlags 385 where the other branches give 1.
            default:
                LicenseActivity licenseActivity = (LicenseActivity) target;
                String labelStr = (String) label;
                Function1 extraFn = (Function1) extra;
                licenseActivity.renderBindSection(labelStr, this.enabled, extraFn, this.callback, (Composer) $composer, ComposerUtils.updateChangedFlags(385));
                return unit;
        }
    }
}
