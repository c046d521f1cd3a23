/*
 * One-argument function that casts its input to a Watched entry and returns the output guard's
 * isSettled result for it.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC;

import ci.c_2;

public final class KLQUICWatchedGuardFunction implements c_2 {
    public KLQUICWatchedGuardFunction() {
    }

    @Override
    public final Object invoke(Object watched) {
        return KLKwikStreamOutputGuard.isSettled((KLKwikStreamOutputGuard.Watched) watched);
    }
}
