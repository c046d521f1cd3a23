/*
 * Binds a KLMonoUDPAdapter to a case number so invoke() runs one of four static KLMonoUDPAdapter
 * tasks on it and returns that task's result.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

public final class UDPAdapterTask implements ci.a_2 {
    public final KLMonoUDPAdapter adapter;
    public final int caseId;

    public UDPAdapterTask(KLMonoUDPAdapter obj, int caseId) {
        this.caseId = caseId;
        this.adapter = obj;
    }

    @Override
    public final Object invoke() {
        switch (caseId) {
            case 0: return KLMonoUDPAdapter.runQueuedTask(adapter);
            case 1: return KLMonoUDPAdapter.runDeferredTask(adapter);
            case 2: return KLMonoUDPAdapter.runPendingTask(adapter);
            // Every caseId other than 0, 1 or 2, negatives included, ends up here.
            default: return KLMonoUDPAdapter.runFollowUpTask(adapter);
        }
    }
}
