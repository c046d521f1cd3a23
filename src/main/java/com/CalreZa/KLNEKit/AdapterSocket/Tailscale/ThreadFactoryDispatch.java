/*
 * ThreadFactory whose fixed index picks which component builds each thread. The options are the
 * DERP reader, writer and ping threads, the engine and engine timer threads, the exit DNS
 * resolver, the MagicSock receive, send and timer threads, or a probe thread. One instance serves
 * one role, so executors for different roles need separate instances.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import java.util.concurrent.ThreadFactory;

/* Thread factory that delegates to the component selected by index. */
public final class ThreadFactoryDispatch implements ThreadFactory {
    /**
     * Indexes 0 to 8 name specific roles, and any other value falls through to the probe thread.
     */
    public final int index;

    public ThreadFactoryDispatch(int index) {
        this.index = index;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (index) {
            case 0:
                return KLTailscaleDERPClient.newReaderThread(runnable);
            case 1:
                return KLTailscaleDERPClient.newWriterThread(runnable);
            case 2:
                return KLTailscaleDERPClient.newPingThread(runnable);
            case 3:
                return KLTailscaleEngine.newEngineThread(runnable);
            case 4:
                return KLTailscaleEngine.newEngineTimerThread(runnable);
            case 5:
                return KLTailscaleExitDNS.newResolverThread(runnable);
            case 6:
                return KLTailscaleMagicSock.newReceiveThread(runnable);
            case 7:
                return KLTailscaleMagicSock.newSendThread(runnable);
            case 8:
                return KLTailscaleMagicSock.newTimerThread(runnable);
            // Index 9, 10 or a negative index all create a probe thread.
            default:
                return KLTailscaleProbeSession.newProbeThread(runnable);
        }
    }
}
