package app.settings;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlin.Unit;
import androidx.compose.runtime.MutableState;

/**
 * Both states are read when invoke runs, not when the object is built. Each read is passed through
 * trim first.
 */
public final class CallbackInvoker implements Function0 {
    public final int mode;
    public final Function2 callback;
    public final MutableState keyState;
    public final MutableState valueState;

    public CallbackInvoker(Function2 callback, MutableState keyState, MutableState valueState, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.keyState = keyState;
        this.valueState = valueState;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                String key = StringsKt.trim((CharSequence) keyState.getValue()).toString();
                String value = StringsKt.trim((CharSequence) valueState.getValue()).toString();
                callback.invoke(key, value);
                break;
            default:
                String trimmedKey = StringsKt.trim((CharSequence) keyState.getValue()).toString();
                // If toIntOrNull returns null for the value text, 86400 is passed in its place.
                Integer parsed = StringsKt.toIntOrNull(StringsKt.trim((CharSequence) valueState.getValue()).toString());
                callback.invoke(trimmedKey, Integer.valueOf(parsed != null ? parsed.intValue() : 86400));
                break;
        }
        return Unit.INSTANCE;
    }
}
