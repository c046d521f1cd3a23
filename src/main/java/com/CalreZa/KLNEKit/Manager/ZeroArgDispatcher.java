/*
 * Stateless supplier for zero-argument manager tasks. Kind selects one of 29 static calls across
 * KLICONManager, the macOS system network provider, the path blackhole detector and the policy,
 * report, rule-set, run and system network managers. The result of the chosen call is returned
 * unchanged, so one instance corresponds to exactly one task.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Thunk;

public final class ZeroArgDispatcher implements Thunk {
    public final int kind;

    public ZeroArgDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // Kinds 0 through 27 map one to one in the listed order. 28 and any other unlisted value,
        // negative ones included, run clearDnsOverride instead of failing.
        switch (kind) {
            case 0: return KLICONManager.loadTask();
            case 1: return KLICONManager.unloadTask();
            case 2: return KLMacOSSystemNetworkProvider.physicalNetworkType();
            case 3: return KLMacOSSystemNetworkProvider.physicalDefaultGateway();
            case 4: return KLPathBlackholeDetector.flushForTestingTask();
            case 5: return KLPathBlackholeDetector.resetTask();
            case 6: return KLPathBlackholeDetector.networkPathChangedTask();
            case 7: return KLPathBlackholeDetector.readGlobalRx();
            case 8: return KLPathBlackholeDetector.readTime();
            case 9: return KLPathBlackholeDetector.noteOutboundConnectSuccessTask();
            case 10: return KLPolicyManager.prewarmAfterDelay();
            case 11: return KLReportManager.resetOnStop();
            case 12: return KLReportManager.resetAllAccumulatorsTask();
            case 13: return KLReportManager.awaitPendingReportsTask();
            case 14: return KLReportManager.sendReportTask();
            case 15: return KLReportManager.sampleTrafficSpeed();
            case 16: return KLReportManager.currentTimeForTesting();
            case 17: return KLReportManager.sampleTrafficSpeedForTesting();
            case 18: return KLRuleSetManager.processProvider2();
            case 19: return KLRuleSetManager.getDownloadPool2();
            case 20: return KLRuleSetManager.retryScheduler();
            case 21: return KLRuleSetManager.awaitIdleForTestingTask();
            case 22: return KLRunManager.startTask();
            case 23: return KLRunManager.stopTask();
            case 24: return KLRunManager.restartTask();
            case 25: return KLRunManager.cleanupTask();
            // Kind 26 calls a static method on the run manager's context-retire timer delegate
            // class, not on KLRunManager itself.
            case 26: return KLRunManager$contextRetireTimerDelegate$1.runRetireScan();
            case 27: return KLSystemNetworkManager.createSystemNetworkProviderLoader();
            default: return KLSystemNetworkManager.clearDnsOverride();
        }
    }
}
