/*
 * Starts one of three downloads for the stored text, handing the two-argument callback to the
 * chosen call: data, file, or content read as text.
 */
package com.CalreZa.KLNEKit.Utils;

// Forwards invoke to the download call selected by mode.
public final class StringFunction0Dispatcher implements ci.Function0 {
    public final int mode;
    public final String text;
    public final ci.Function2 target;

    public StringFunction0Dispatcher(int mode, ci.Function2 callback, String text) {
        this.mode = mode;
        this.text = text;
        this.target = callback;
    }

    @Override // ci.Function0
    public final Object invoke() {
        int mode = this.mode;
        String text = this.text;
        ci.Function2 callback = this.target;
        switch (mode) {
            case 0:
                return KLUtils.streamDataDownload(text, callback);
            case 1:
                return KLUtils.streamFileDownload(text, callback);
            // Mode 2 and any other unmatched value take the text path.
            default:
                return KLUtils.streamContentAsText(text, callback);
        }
    }
}
