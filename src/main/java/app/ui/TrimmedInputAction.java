/*
 * Click handler that reads the state's current value and hands it to the callback. Modes 0 and 3
 * pass the value as it is. Every other mode casts it to String and passes it with the surrounding
 * whitespace trimmed, so "  abc " becomes "abc".
 */
package app.ui;

import app.proxy.editor.FormComponents;
import com.calreza.chute.GeoIpDatabaseActivity;
import functions.Function0;
import functions.Function1;
import lang.Unit;
import runtime.ColorsKey;
import runtime.MutableState;
import runtime.State;
import text.StringUtils;

public final class TrimmedInputAction implements Function0 {
    public final int mode;
    public final Function1 callback;
    public final MutableState state;

    @Override
    public final Object invoke() {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        State state = this.state;
        Function1 callback = this.callback;
        switch (mode) {
            case 0:
                // The value is read when the handler runs, not when it was built, so the callback
                // gets the latest content.
                callback.invoke(state.getValue());
                break;
            case 1:
                // If the value is not a String, the cast throws ClassCastException.
                callback.invoke(StringUtils.trim((String) state.getValue()).toString());
                break;
            case 2:
                int status = GeoIpDatabaseActivity.status;
                callback.invoke(StringUtils.trim((String) state.getValue()).toString());
                break;
            case 3:
                callback.invoke(state.getValue());
                break;
            case 4:
                callback.invoke(StringUtils.trim((String) state.getValue()).toString());
                break;
            case 5:
                ColorsKey colorsKey = FormComponents.SelectCallbackLocal;
                callback.invoke(StringUtils.trim((String) state.getValue()).toString());
                break;
            // This covers mode 6 and up, as well as negative values.
            default:
                callback.invoke(StringUtils.trim((String) state.getValue()).toString());
                break;
        }
        return unit;
    }

    public TrimmedInputAction(Function1 callback, MutableState state, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.state = state;
    }
}
