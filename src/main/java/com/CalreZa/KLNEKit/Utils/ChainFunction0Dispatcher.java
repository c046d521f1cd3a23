/*
 * Holds a two-argument callback and, when invoked, passes it to one of four calls: an egress
 * address probe or one of three download failure paths. It returns what that call returns.
 */
package com.CalreZa.KLNEKit.Utils;

// Forwards invoke to the call selected by mode.
public final class ChainFunction0Dispatcher implements ci.Function0 {
    public final int mode;
    public final ci.Function2 target;

    public ChainFunction0Dispatcher(int mode, ci.Function2 callback) {
        this.mode = mode;
        this.target = callback;
    }

    @Override // ci.Function0
    public final Object invoke() {
        int mode = this.mode;
        ci.Function2 callback = this.target;
        switch (mode) {
            case 0:
                return KLEgressIPDetector.runProbe(callback);
            case 1:
                return KLUtils.failDataDownload(callback);
            case 2:
                return KLUtils.failFileDownload(callback);
            // Mode 3 and any other unmatched value go to the text download failure.
            default:
                return KLUtils.failTextDownload(callback);
        }
    }
}
