/*
 * Holds an index into a table of 26 argument-free static calls and runs the chosen one when
 * invoke() is called. Nothing is computed when the object is built, so the work, for example
 * building the SSL context for kind 0, happens only when invoke() runs and on whichever thread
 * calls it.
 */
package com.CalreZa.KLNEKit.DNS;

import di.a_2;

public final class DNSDeferredInitializer implements a_2 {
    // Selects which call invoke() makes.
    public final int kind;

    /**
     * kind is not range-checked here, so any value outside 0 to 24, including negatives, falls
     * through to the default branch in invoke().
     */
    public DNSDeferredInitializer(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Each branch returns whatever its target returns, unchanged, so the caller gets that
        // method's result as an Object.
        switch (this.kind) {
            case 0:
                return KLDNSManager.KLPolicyDNSTLSRequest.insecureSSLContext();
            case 1:
                return KLDNSManager.hostSetQueue();
            case 2:
                return KLDNSManager.sharedLocalRspQueue();
            case 3:
                return KLDNSManager.getRecordQueue2();
            case 4:
                return KLDNSManager.getRedirectQueue2();
            case 5:
                return KLDNSManager.sharedLocalBlockQueue();
            case 6:
                return KLDNSManager.getDohQueue2();
            case 7:
                return KLDNSManager.getDoh3Queue2();
            case 8:
                return KLDNSManager.sharedDelayScheduler();
            case 9:
                return KLDNSManager.initialize();
            case 10:
                return KLDNSManager.forgetFailedLookups2();
            case 11:
                return KLDNSManager.cleanAll2();
            case 12:
                return KLDNSManager.cleanAll3();
            case 13:
                return KLDNSManager.clearPendingDNSState2();
            case 14:
                return KLDNSManager.clearPendingDNSState3();
            case 15:
                return KLDNSManager.expireRecords2();
            case 16:
                return KLDNSManager.awaitHostRuleSetRegistration();
            case 17:
                return KLDNSManager.drainQueuesForTestingOuter();
            case 18:
                return KLDNSManager.drainQueuesForTestingInner();
            case 19:
                return KLDNSManager.drainQueuesForTesting2();
            case 20:
                return KLDNSManager.drainQueuesForTesting();
            case 21:
                return KLDNSManager.purgeRecordsTask();
            case 22:
                return KLDNSManager.pendingAdmissionForTesting();
            case 23:
                return KLDNSManager.handleNetworkChanged();
            case 24:
                return KLDNSManager.lapseFailureMemoryForTesting();
            // Reached for kind 25 and for every other unmatched value, such as -1 or 100.
            default:
                return KLDoHUtils.defaultDoHValue();
        }
    }
}
