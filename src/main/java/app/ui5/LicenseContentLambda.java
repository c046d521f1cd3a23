/*
 * Composes one section of the license screen for the composer. The kind chosen at construction
 * selects renderSpacer (0), renderTitle (1) or renderProFeatures (any other value), and the
 * captured changed flags are forwarded to that section.
 */
package app.ui5;

import com.calreza.chute.LicenseActivity;

import runtime.ComposeUtils;
import runtime.Composer;

import functions.Function2;

import kotlin.Unit;

public final class LicenseContentLambda implements Function2 {
    public final int kind;
    public final LicenseActivity activity;
    public final int changedFlags;

    public LicenseContentLambda(LicenseActivity activity, int changedFlags, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.changedFlags = changedFlags;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        // The incoming changed word is only unboxed. The section always gets flags derived from
        // the captured value instead.
        Composer composer = (Composer) composerArg;
        ((Integer) changedArg).intValue();
        Unit unit = Unit.INSTANCE;
        int stability = LicenseActivity.STABILITY;
        // kind picks the section of the license screen to compose; any other value renders the pro features
        int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                // Each branch passes changedFlags with its lowest bit forced on, through
                // updateChangedFlags. For example, captured flags of 6 become 7 before that call.
                this.activity.renderProFeatures(ComposeUtils.updateChangedFlags(this.changedFlags | 1), composer);
            } else {
                this.activity.renderTitle(ComposeUtils.updateChangedFlags(this.changedFlags | 1), composer);
            }
        } else {
            this.activity.renderSpacer(ComposeUtils.updateChangedFlags(this.changedFlags | 1), composer);
        }
        return unit;
    }
}
