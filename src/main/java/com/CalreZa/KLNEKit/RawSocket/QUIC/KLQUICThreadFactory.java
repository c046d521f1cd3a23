/*
 * ThreadFactory whose kind picks how threads are built: 0 for the QUIC control thread, 1 for the
 * reader thread, and any other value for the stream output guard's scheduler thread.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC;

import java.util.concurrent.ThreadFactory;

public final class KLQUICThreadFactory implements ThreadFactory {
    public final int kind;
    public KLQUICThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: return KLKwikQUICSocket.createControlThread(runnable);
            case 1: return KLKwikQUICSocket.createReaderThread(runnable);
            default: return KLKwikStreamOutputGuard.newSchedulerThread(runnable);
        }
    }
}
