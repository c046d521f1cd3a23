/*
 * Supplies threads for the manager executors: crash marker, database flush and cleanup, dump
 * writing, offline-guard scheduling, proxy-provider refresh, rule-set download and retry
 * scheduling, and timers. Each kind delegates to a creation method on the matching manager class
 * and returns the Thread it builds.
 */
package com.CalreZa.KLNEKit.Manager;

import java.util.concurrent.ThreadFactory;

/**
 * Creates the worker threads of the manager classes, chosen by kind.
 */
public final class ManagerThreadFactory implements ThreadFactory {
    public final int kind;

    public ManagerThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Kinds 0 through 7 map one to one in order; 8 and any other unlisted value, negative ones
        // included, produce a timer thread.
        switch (kind) {
            case 0: return KLCrashMarker.createMarkerThread(runnable);
            case 1: return KLDBManager.createFlushThread(runnable);
            case 2: return KLDBManager.createCleanupThread(runnable);
            case 3: return KLDumpManager.newWriteThread(runnable);
            case 4: return KLOfflineGuard.newSchedulerThread(runnable);
            case 5: return KLPolicyManager.newProxyProviderRefreshThread(runnable);
            case 6: return KLRuleSetManager.createDownloadThread(runnable);
            case 7: return KLRuleSetManager.newRetrySchedulerThread(runnable);
            default: return KLTimerManager.newTimerThread(runnable);
        }
    }
}
