package com.CalreZa.KLNEKit.RawSocket.TCP;

import java.util.concurrent.ThreadFactory;

/**
 * Creates worker threads for either the policy socket or the plain TCP socket.
 */
public final class SocketThreadFactory implements ThreadFactory {
    public final int selector;

    public SocketThreadFactory(int selector) {
        this.selector = selector;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.selector) {
            case 0:
                return KLPolicyTCPSocket.newWorkerThread(runnable);
            // Any selector other than 0 gets a plain TCP worker thread, so only 0 picks the policy
            // socket's threads.
            default:
                return KLTCPSocket.newWorkerThread(runnable);
        }
    }
}
