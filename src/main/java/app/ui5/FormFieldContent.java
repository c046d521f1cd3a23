/*
 * Function2 that holds one of two field-row setups, chosen by which constructor created it. The
 * first constructor sets kind 0 and stores Strings and Function0 values, which invoke passes to
 * TextEntryRow. The second sets kind 1 and stores Function1 handlers and an r_2, which go to
 * FormFieldRow. The fields value, extra and token are typed Object so that both setups fit, and
 * invoke casts them back according to kind.
 */
package app.ui5;

import ci.Function0;
import ci.Function1;
import ci.Function2;
import g1.r_2;
import u0.Composer;
import u0.b_2;
import app.util2.FormFieldRow;
import nh.Unit;

public final class FormFieldContent implements Function2
{
    /**
     * kind is final and set only by a constructor, to 0 or 1. It decides which casts in invoke are
     * valid.
     */
    public final int kind;
    public final Object value;
    public final Function0 action;
    public final Object token;
    public final String name;
    public final boolean enabled;
    public final Object extra;

    /**
     * Sets kind 0, so value and extra hold Strings and token holds a Function0. These are the
     * types the first case of invoke casts to.
     */
    public FormFieldContent(String name, String value, Function0 action, String extra, boolean enabled, Function0 token, int mask)
    {
        this.kind = 0;
        this.name = name;
        this.value = value;
        this.action = action;
        this.extra = extra;
        this.enabled = enabled;
        this.token = token;
    }

    /**
     * Sets kind 1, so value and extra hold Function1 handlers and token holds the r_2. The default
     * branch of invoke expects exactly these.
     */
    public FormFieldContent(String name, Function0 action, Function1 valueHandler, Function1 extraHandler, boolean enabled, r_2 modifier, int mask)
    {
        this.kind = 1;
        this.name = name;
        this.action = action;
        this.value = valueHandler;
        this.extra = extraHandler;
        this.enabled = enabled;
        this.token = modifier;
    }

    @Override
    public final Object invoke(Object o, Object o2)
    {
        // Kind 0 draws TextEntryRow. The default branch handles every other kind, which can only
        // be 1 given the two constructors.
        switch (this.kind) {
            case 0:
                String valueText = (String)this.value;
                String extraText = (String)this.extra;
                Function0 tokenAction = (Function0)this.token;
                Composer composer = (Composer)o;
                ((Integer)o2).getClass();
                TextEntryRow.TextEntryRow(
                        this.name, valueText, this.action, extraText, this.enabled, tokenAction, composer,
                        b_2.C(1)
                );
                break;
            default:
                Function1 valueHandler = (Function1)this.value;
                Function1 extraHandler = (Function1)this.extra;
                r_2 modifier = (r_2)this.token;
                Composer fieldComposer = (Composer)o;
                ((Integer)o2).getClass();
                FormFieldRow.FormFieldRow(
                        this.name, this.action, valueHandler, extraHandler, this.enabled, modifier,
                        fieldComposer, b_2.C(1)
                );
                break;
        }
        return Unit.INSTANCE;
    }
}
