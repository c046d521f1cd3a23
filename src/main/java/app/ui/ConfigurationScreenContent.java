/*
 * Builds the content of the configuration selection screen as a two-argument composable function
 * chosen by screenId. Ids 0, 1 and 2 each draw one s3_2.i element. That element's click handler is
 * a ConfigurationActionCallback with code 24, 25 or 26, and its content is ConstantTable entry 06,
 * 07 or 04. Every other id wraps a ConfigurationScreenContent2 in ScreenScaffold. All branches
 * skip their work and call T() when the changed bits and C() allow it.
 */
package app.ui;

import app.composition.ComposeSupportKt;
import b.g0_2;
import b.i0_2;
import c.j;
import com.calreza.chute.ConfigurationSelectionActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import r0.s3_2;
import spinner.ScaffoldComposables;
import u0.l_2;
import u0.p_2;

public final class ConfigurationScreenContent implements Function2 {

    /**
     * Fixed at construction; 0 to 2 select a button branch and every other value selects the
     * scaffold branch.
     */
    public final int screenId;

    public final ConfigurationSelectionActivity screenActivity;
    public ConfigurationScreenContent(ConfigurationSelectionActivity configurationSelectionActivity, int screenId) {
        this.screenId = screenId;
        this.screenActivity = configurationSelectionActivity;
    }
    @Override
    public final Object invoke(Object composer, Object changedArg) {

        switch (this.screenId) {
            case 0:
                p_2 composerImpl = (p_2) composer;
                // Accepts any Number, unlike the Integer cast used by the other adapters; a null
                // changedArg throws NullPointerException.
                int changed = ((Number) changedArg).intValue();

                // Content is drawn unless the low two bits equal 2 and C() returns true: changed 1
                // or 3 always draws, while changed 2 or 6 defers to C().
                if ((changed & 3) != 2 || !composerImpl.C()) {
                    // Z with a fixed key and the later p(false) bracket the remember step, and
                    // each branch keeps that pair together.
                    composerImpl.Z(1746217160);

                    ConfigurationSelectionActivity activity = this.screenActivity;

                    boolean changedActivity = composerImpl.h(activity);
                    Object value = composerImpl.N();

                    // A new callback is built and handed to k0 only when h(activity) reports true
                    // or N() returns l_2.a; otherwise the callback returned by N() is reused.
                    if (changedActivity || value == l_2.a) {
                        value = new ConfigurationActionCallback(activity,24);
                        composerImpl.k0(value);
                    }

                    composerImpl.p(false);

                    // The three button branches differ only in the group key, the callback code
                    // and the ConstantTable entry; the remaining arguments are identical.
                    s3_2.i((Function0) value, null, false, null, null, null, ConstantTable.entry06, composerImpl, 805306368, 510);

                } else {
                    composerImpl.T();
                }

                return Unit.INSTANCE;

            case 1:
                p_2 composerImpl1 = (p_2) composer;
                int changed1 = ((Number) changedArg).intValue();
                if ((changed1 & 3) != 2 || !composerImpl1.C()) {
                    composerImpl1.Z(1746240938);

                    ConfigurationSelectionActivity activity = this.screenActivity;

                    boolean changed2 = composerImpl1.h(activity);
                    Object value = composerImpl1.N();

                    if (changed2 || value == l_2.a) {
                        value = new ConfigurationActionCallback(activity,25);
                        composerImpl1.k0(value);
                    }
                    composerImpl1.p(false);

                    s3_2.i((Function0) value, null, false, null, null, null, ConstantTable.entry07, composerImpl1, 805306368, 510);

                } else {
                    composerImpl1.T();
                }

                return Unit.INSTANCE;

            case 2:
                p_2 composerImpl2 = (p_2) composer;
                int changed3 = ((Number) changedArg).intValue();
                if ((changed3 & 3) != 2 || !composerImpl2.C()) {
                    composerImpl2.Z(1746094190);
                    ConfigurationSelectionActivity activity = this.screenActivity;

                    boolean changed4 = composerImpl2.h(activity);
                    Object value = composerImpl2.N();

                    if (changed4 || value == l_2.a) {

                        value = new ConfigurationActionCallback(activity,26);
                        composerImpl2.k0(value);

                    }
                    composerImpl2.p(false);

                    s3_2.i((Function0) value, null, false, null, null, null, ConstantTable.entry04, composerImpl2, 805306368, 510);

                } else {
                    composerImpl2.T();
                }

                return Unit.INSTANCE;

            default:

                p_2 composerImpl3 = (p_2) composer;
                int changed5 = ((Number) changedArg).intValue();
                if ((changed5 & 3) != 2 || !composerImpl3.C()) {

                    i0_2 holder = j.a(composerImpl3);
                    // configItem is null when j.a returns no holder, and that null is passed on
                    // into ConfigurationScreenContent2.
                    g0_2 configItem = holder != null ? holder.a() : null;
                    // rememberKeyed wraps the new ConfigurationScreenContent2 (mode 1) under a
                    // fixed key, and ScreenScaffold receives the result with flag 6.
                    ScaffoldComposables.ScreenScaffold(ComposeSupportKt.rememberKeyed(1994973853, new ConfigurationScreenContent2(this.screenActivity, configItem,1), composerImpl3), composerImpl3, 6);
                } else {
                    composerImpl3.T();
                }

                return Unit.INSTANCE;

        }
    }
}
