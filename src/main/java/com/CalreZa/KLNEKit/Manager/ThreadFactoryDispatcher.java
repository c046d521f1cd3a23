/*
 * Routes newThread to a per-manager thread builder, so each executor gets threads built by the
 * manager that owns it while sharing one class. Kinds 0 to 7 pick the crash marker, the two
 * KLDBManager builders, the dump manager, KLOfflineGuard's scheduler, the policy manager and
 * KLRuleSetManager's two builders; any other kind uses KLTimerManager. The runnable is passed
 * through and the thread comes straight from the chosen manager.
 */
package com.CalreZa.KLNEKit.Manager;

import java.util.concurrent.ThreadFactory;

// Thread factory whose kind selects which manager creates the thread.
public final class ThreadFactoryDispatcher implements ThreadFactory {
    public final int kind;

    public ThreadFactoryDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0: {
                return KLCrashMarker.newMarkerThread(runnable);
            }
            case 1: {
                return KLDBManager.newPrimaryThread(runnable);
            }
            case 2: {
                return KLDBManager.newSecondaryThread(runnable);
            }
            case 3: {
                return KLDumpManager.newDumpThread(runnable);
            }
            case 4: {
                return KLOfflineGuard.createSchedulerThread(runnable);
            }
            case 5: {
                return KLPolicyManager.newPolicyThread(runnable);
            }
            case 6: {
                return KLRuleSetManager.newRuleSetThread(runnable);
            }
            case 7: {
                return KLRuleSetManager.newRuleSetIoThread(runnable);
            }
        }
        return KLTimerManager.newTimerThread(runnable);
    }
}
