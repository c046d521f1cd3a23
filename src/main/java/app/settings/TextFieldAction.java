/*
 * Zero-argument callback that hands the current value of one MutableState to a Function1, choosing
 * by kind whether to pass it as text run through StringUtils.trim or untouched.
 */
package app.settings;

import app.base.Unit;
import app.functions.Function1;
import app.functions.Thunk;
import app.runtime.MutableState;
import app.runtime.Palette;
import app.text.StringUtils;
import com.calreza.chute.GeoIpDatabaseActivity;

public final class TextFieldAction implements Thunk {
    public final int kind;
    public final Function1 triplet;
    public final MutableState quintet;

    public TextFieldAction(Function1 function1, MutableState mutableState, int i) {
        this.kind = i;
        this.triplet = function1;
        this.quintet = mutableState;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        int i = this.kind;
        MutableState mutableState = this.quintet;
        Function1 function1 = this.triplet;
        // Kinds 0, 2, 4 and 5, and any value above 6 or below 0, pass the trimmed text; 1 passes
        // the string as stored; 3 and 6 pass the raw value with no cast, so their state may hold
        // non-strings.
        switch (i) {
            case 0:
                Palette palette = FormComponents.LocalFieldColors;
                // The value must be a String; any other type throws ClassCastException before the
                // callback runs.
                function1.invoke(StringUtils.trim((String) mutableState.getValue()).toString());
                break;
            case 1:
                function1.invoke((String) mutableState.getValue());
                break;
            case 2:
                function1.invoke(StringUtils.trim((String) mutableState.getValue()).toString());
                break;
            case 3:
                function1.invoke(mutableState.getValue());
                break;
            case 4:
                function1.invoke(StringUtils.trim((String) mutableState.getValue()).toString());
                break;
            case 5:
                int i2 = GeoIpDatabaseActivity.y;
                function1.invoke(StringUtils.trim((String) mutableState.getValue()).toString());
                break;
            case 6:
                function1.invoke(mutableState.getValue());
                break;
            default:
                function1.invoke(StringUtils.trim((String) mutableState.getValue()).toString());
                break;
        }
        return unit;
    }
}
