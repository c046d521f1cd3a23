/*
 * Defers one of two event loop timer calls, a retain or a release, passing the stored target
 * through unchanged.
 */
package com.CalreZa.KLNEKit.Utils;

// Forwards invoke to the event loop timer call selected by mode.
public final class EventLoopFunction0Dispatcher implements ci.Function0 {
    public final int mode;
    public final Object target;

    public EventLoopFunction0Dispatcher(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override // ci.Function0
    public final Object invoke() {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            // Mode 0 retains and any other mode releases, so a matching retain and release need
            // two separate instances.
            case 0:
                return KLLwIPEventLoop.runRetainTimerLambda(target);
            default:
                return KLLwIPEventLoop.runReleaseTimerLambda(target);
        }
    }
}
