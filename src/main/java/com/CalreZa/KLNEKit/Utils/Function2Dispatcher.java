/*
 * Adapts a two-argument call either to a native QuickJS callback, passing a Long and a List, or to
 * a text-result finisher taking a String and a Throwable. The stored target is cast to fit.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Callback;

import java.util.List;

// Forwards invoke to the call selected by mode.
public final class Function2Dispatcher implements ci.Function2 {
    public final int mode;
    public final Object target;

    public Function2Dispatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override // ci.Function2
    public final Object invoke(Object first, Object second) {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            case 0:
                // First must be a Long and second a List; null passes both casts and is handed on
                // as is.
                return KLQuickJSNative.invokeCallback((Callback) target, (Long) first, (List) second);
            default:
                return KLUtils.finishTextResult((ci.Function2) target, (String) first, (Throwable) second);
        }
    }
}
