/*
 * Function2 content block that keeps two Strings, two flags and two callbacks. When invoked with a
 * Composer, it passes them in constructor order to FormRows.TextFieldRow, followed by b_2.C(1),
 * and returns Unit.INSTANCE.
 */
package app.ui5;

import app.util2.FormRows;
import ci.Function0;
import ci.Function1;
import ci.Function2;
import nh.Unit;
import u0.Composer;
import u0.b_2;

public final class TextFieldContent implements Function2
{
    public final String keyword;
    public final String hint;
    public final boolean enabled;
    public final Function1 onValueChange;
    public final boolean singleLine;
    public final Function0 onDone;

    public TextFieldContent(
            String keyword, String hint, boolean enabled, Function1 onValueChange, boolean singleLine,
            Function0 onDone, int mask
    )
    {
        this.keyword = keyword;
        this.hint = hint;
        this.enabled = enabled;
        this.onValueChange = onValueChange;
        this.singleLine = singleLine;
        this.onDone = onDone;
    }

    @Override
    public final Object invoke(Object o, Object intValue)
    {
        // The second argument is cast to Integer only so that a wrong type fails early. Its value
        // is not used.
        Composer composer = (Composer)o;
        ((Integer)intValue).getClass();
        // enabled and singleLine are both booleans. Passing them in the wrong order at
        // construction compiles without error, so the constructor's parameter order must match
        // this call.
        FormRows.TextFieldRow(
                this.keyword,
                this.hint,
                this.enabled,
                this.onValueChange,
                this.singleLine,
                this.onDone,
                composer,
                b_2.C(1)
        );
        return Unit.INSTANCE;
    }
}
