/*
 * Function2 composable content for ConfigurationSelectionActivity, with its behaviour chosen by
 * kind. Kinds 0 to 2 each get a ConfigurationSelectionAction callback, reused from the composer
 * when possible, and pass it together with one SheetDefaults slot to r0.t3_2.i. Any other kind
 * gets an h0_2 through c.k_2.a and wraps a new ConfigurationSelectionContent in
 * ThemeDefaults.ThemedSurface. Every branch first applies the same skip test to the incoming int.
 */
package app.ui5;

import com.calreza.chute.ConfigurationSelectionActivity;

import app.ui2.ThemeDefaults;
import b.h0_2;
import b.j0_2;
import ci.Function0;
import ci.Function2;
import nh.Unit;
import u0.Composer;
import u0.l_2;

public final class ConfigurationContent implements Function2
{
    public final int kind;
    public final ConfigurationSelectionActivity activity;

    public ConfigurationContent(ConfigurationSelectionActivity configurationSelectionActivity, int kind)
    {
        this.kind = kind;
        this.activity = configurationSelectionActivity;
    }

    @Override
    public final Object invoke(Object o, Object o2)
    {
        // Mapping of kind to action: kind 0 uses code 24 with lambdaSlot06, kind 1 uses code 25
        // with lambdaSlot07, and kind 2 uses code 26 with lambdaSlot04. Any other kind, including
        // negative ones, takes the default branch.
        switch (this.kind) {
            case 0: {
                Composer composer = (Composer)o;
                // Skip test: if the low two bits of the int equal 2 and C() returns true, only T()
                // runs. For example, 2 and 6 pass the bit test. Values such as 0, 1 and 3 fail it,
                // so those always build the content.
                if ((((Number)o2).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    composer.Z(1746228965);
                    ConfigurationSelectionActivity activity = this.activity;
                    // A new action is built only when h(activity) returns true or N() returns the
                    // l_2.a sentinel. Otherwise the object returned by N() is reused as it is.
                    boolean changed = composer.h(activity);
                    Object remembered = composer.N();
                    Object empty = l_2.a;
                    if (changed || remembered == empty) {
                        remembered = new ConfigurationSelectionAction(activity, 24);
                        composer.k0(remembered);
                    }
                    Function0 onClick = (Function0)remembered;
                    // Z at the top of this branch and p(false) here bracket the lookup. Each of
                    // kinds 0 to 2 pairs them in the same way before drawing.
                    composer.p(false);
                    // Among kinds 0 to 2, only onClick and the SheetDefaults slot differ. The
                    // other arguments are null, false or the same fixed ints in all three
                    // branches.
                    r0.t3_2.i(
                            onClick, null, false, null, null, null, SheetDefaults.lambdaSlot06,
                            composer, 805306368, 510
                    );
                }
                return Unit.INSTANCE;
            }
            case 1: {
                Composer composer = (Composer)o;
                if ((((Number)o2).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    composer.Z(1746251658);
                    ConfigurationSelectionActivity activity = this.activity;
                    boolean changed = composer.h(activity);
                    Object remembered = composer.N();
                    Object empty = l_2.a;
                    if (changed || remembered == empty) {
                        remembered = new ConfigurationSelectionAction(activity, 25);
                        composer.k0(remembered);
                    }
                    Function0 onClick = (Function0)remembered;
                    composer.p(false);
                    r0.t3_2.i(
                            onClick, null, false, null, null, null, SheetDefaults.lambdaSlot07,
                            composer, 805306368, 510
                    );
                }
                return Unit.INSTANCE;
            }
            case 2: {
                Composer composer = (Composer)o;
                if ((((Number)o2).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    composer.Z(1746099118);
                    ConfigurationSelectionActivity activity = this.activity;
                    boolean changed = composer.h(activity);
                    Object remembered = composer.N();
                    Object empty = l_2.a;
                    if (changed || remembered == empty) {
                        remembered = new ConfigurationSelectionAction(activity, 26);
                        composer.k0(remembered);
                    }
                    Function0 onClick = (Function0)remembered;
                    composer.p(false);
                    r0.t3_2.i(
                            onClick, null, false, null, null, null, SheetDefaults.lambdaSlot04,
                            composer, 805306368, 510
                    );
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer)o;
                if ((((Number)o2).intValue() & 3) == 2 && composer.C()) {
                    composer.T();
                } else {
                    // owner can be null. In that case model is null, and
                    // ConfigurationSelectionContent is still built with the activity and code 1.
                    j0_2 owner = c.k_2.a(composer);
                    h0_2 model = owner != null ? owner.a() : null;
                    // Unlike kinds 0 to 2, this branch does not consult N(). It builds a new
                    // ConfigurationSelectionContent on every pass, wraps it through c1.k_2.d with
                    // a fixed int, and hands the result and 6 to ThemedSurface.
                    ThemeDefaults.ThemedSurface(
                            c1.k_2.d(
                                    1994973853,
                                    new ConfigurationSelectionContent(
                                            this.activity,
                                            model,
                                            1
                                    ),
                                    composer
                            ), composer, 6
                    );
                }
                return Unit.INSTANCE;
            }
        }
    }
}
