/*
 * Adapts a completion that takes a string and an error into one of three download finishers. Each
 * finisher is given the stored text and callback along with the result and error.
 */
package com.CalreZa.KLNEKit.Utils;

// Forwards the result and error to the download completion selected by mode.
public final class ErrorFunction2Dispatcher implements ci.Function2 {
    public final int mode;
    public final String text;
    public final ci.Function2 target;

    public ErrorFunction2Dispatcher(int mode, ci.Function2 callback, String text) {
        this.mode = mode;
        this.text = text;
        this.target = callback;
    }

    @Override // ci.Function2
    public final Object invoke(Object first, Object second) {
        int mode = this.mode;
        String text = this.text;
        ci.Function2 callback = this.target;
        // Both casts run before the switch, so a non-String first or a non-Throwable second throws
        // ClassCastException whatever the mode; null values pass both casts.
        String result = (String) first;
        Throwable error = (Throwable) second;
        switch (mode) {
            case 0:
                return KLUtils.finishDataDownload(text, callback, result, error);
            case 1:
                return KLUtils.finishTextDownload(text, callback, result, error);
            // Mode 2 and any unmatched value go to the file download finisher.
            default:
                return KLUtils.finishFileDownload(text, callback, result, error);
        }
    }
}
