/*
 * Runs one static manager task per kind with no captured state: 0 the crash marker task, 1 to 3
 * the three KLDBManager tasks, 4 the dump task, and any other value a KLTimerManager tick.
 */
package com.CalreZa.KLNEKit.Manager;

// Runnable whose kind selects which manager task runs.
public final class RunnableDispatcher implements Runnable {
    /**
     * Out-of-range kinds are not rejected; they all run the timer tick.
     */
    public final int kind;

    public RunnableDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                KLCrashMarker.runMarkerTask();
                return;
            }
            case 1: {
                KLDBManager.runPrimaryTask();
                return;
            }
            case 2: {
                KLDBManager.runSecondaryTask();
                return;
            }
            case 3: {
                KLDBManager.runMaintenanceTask();
                return;
            }
            case 4: {
                KLDumpManager.runDumpTask();
                return;
            }
        }
        KLTimerManager.runTimerTick();
    }
}
