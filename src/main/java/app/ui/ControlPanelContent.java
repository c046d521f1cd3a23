/*
 * Supplies the content for six control-panel entries as two-argument callbacks chosen by index.
 * Indices 0 to 4 each build a ControlPanelActions for the activity, keep it in the composer
 * between calls, and pass it with a fixed ComposableLambdas content to s3_2.i. Any other index
 * wraps a PanelLambda in ScaffoldComposables.a; that PanelLambda is built from the activity, an
 * optional config item and a state read from LicenseNotificationHandler.inactiveItems. Every
 * branch first checks the flags and may skip all work.
 */
package app.ui;

import com.calreza.chute.ControlPanelActivity;

import app.license.LicenseNotificationHandler;
import b.g0_2;
import b.i0_2;
import c.j;
import app.composition.k_2;
import di.Function0;
import di.Function2;
import oh.Unit;
import r0.s3_2;
import spinner.ScaffoldComposables;
import u0.Composer;
import u0.b_2;
import u0.l_2;
import u0.v0_2;

public final class ControlPanelContent implements Function2 {
    public final ControlPanelActivity activity;
    /**
     * Chooses the branch. For 0 to 4 the action code is index plus 16, so index 3 builds
     * ControlPanelActions(activity, 19) with fourthButtonContent.
     */
    public final int index;

    public ControlPanelContent(ControlPanelActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object composerObj, Object flagsObj) {
        Composer composer = (Composer) composerObj;
        int flags = ((Number) flagsObj).intValue();
        switch (index) {
            case 0: {
                // Skip test: the branch calls composer.T() and returns without drawing only when
                // the low two bits of flags equal 2 and composer.C() is true. Flags 6 gives 6 & 3
                // = 2 and reaches the C() check, while flags 1 gives 1 and always draws.
                if ((flags & 3) == 2 && composer.C()) {
                    composer.T();
                    return Unit.a;
                }
                composer.Z(-1644885090);
                // A fresh ControlPanelActions is built and stored with k0 only if
                // composer.h(activity) is true or composer.N() returned l_2.a. Otherwise the
                // object from N() is reused, so the same instance is passed to s3_2.i across
                // calls.
                boolean changed = composer.h(this.activity);
                Object next = composer.N();
                if (changed || next == l_2.a) {
                    next = new ControlPanelActions(this.activity, 16);
                    composer.k0(next);
                }
                // Reached on both paths, whether the object was rebuilt or reused.
                composer.p(false);
                s3_2.i((Function0) next, null, false, null, null, null, ComposableLambdas.firstButtonContent, composer, 805306368, 510);
                return Unit.a;
            }
            case 1: {
                if ((flags & 3) == 2 && composer.C()) {
                    composer.T();
                    return Unit.a;
                }
                composer.Z(-1644864814);
                boolean changed2 = composer.h(this.activity);
                Object next2 = composer.N();
                if (changed2 || next2 == l_2.a) {
                    next2 = new ControlPanelActions(this.activity, 17);
                    composer.k0(next2);
                }
                composer.p(false);
                s3_2.i((Function0) next2, null, false, null, null, null, ComposableLambdas.secondButtonContent, composer, 805306368, 510);
                return Unit.a;
            }
            case 2: {
                if ((flags & 3) == 2 && composer.C()) {
                    composer.T();
                    return Unit.a;
                }
                composer.Z(-1644844452);
                boolean changed3 = composer.h(this.activity);
                Object next3 = composer.N();
                if (changed3 || next3 == l_2.a) {
                    next3 = new ControlPanelActions(this.activity, 18);
                    composer.k0(next3);
                }
                composer.p(false);
                s3_2.i((Function0) next3, null, false, null, null, null, ComposableLambdas.thirdButtonContent, composer, 805306368, 510);
                return Unit.a;
            }
            case 3: {
                if ((flags & 3) == 2 && composer.C()) {
                    composer.T();
                    return Unit.a;
                }
                composer.Z(-1556694228);
                boolean changed4 = composer.h(this.activity);
                Object next4 = composer.N();
                if (changed4 || next4 == l_2.a) {
                    next4 = new ControlPanelActions(this.activity, 19);
                    composer.k0(next4);
                }
                composer.p(false);
                s3_2.i((Function0) next4, null, false, null, null, null, ComposableLambdas.fourthButtonContent, composer, 805306368, 510);
                return Unit.a;
            }
            case 4: {
                if ((flags & 3) == 2 && composer.C()) {
                    composer.T();
                    return Unit.a;
                }
                composer.Z(-1556676422);
                boolean changed5 = composer.h(this.activity);
                Object next5 = composer.N();
                if (changed5 || next5 == l_2.a) {
                    next5 = new ControlPanelActions(this.activity, 20);
                    composer.k0(next5);
                }
                composer.p(false);
                s3_2.i((Function0) next5, null, false, null, null, null, ComposableLambdas.fifthButtonContent, composer, 805306368, 510);
                return Unit.a;
            }
            // Reached for index 5 and for any value outside 0 to 4, including negatives.
            default: {
                if ((flags & 3) == 2 && composer.C()) {
                    composer.T();
                    return Unit.a;
                }
                i0_2 configHolder = j.a(composer);
                // j.a may return null; configItem is then null, and PanelLambda receives null
                // instead of this line failing.
                g0_2 configItem = configHolder != null ? configHolder.a() : null;
                v0_2 snapshotState = b_2.l(LicenseNotificationHandler.inactiveItems, composer);
                // PanelLambda gets code 2, and it is wrapped by k_2.d with a fixed key before
                // being passed to ScaffoldComposables.a.
                ScaffoldComposables.a(k_2.d(774736637, new PanelLambda(this.activity, configItem, snapshotState, 2), composer), composer, 6);
                return Unit.a;
            }
        }
    }
}
