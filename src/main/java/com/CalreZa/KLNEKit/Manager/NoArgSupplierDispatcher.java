/*
 * Maps an integer kind to one of thirty no-argument factory calls on the manager classes, so one
 * class stands in for many suppliers; kinds 0 to 28 each have a case and every other value falls
 * through to KLSystemNetworkManager.supplyListeners. The kind is fixed at construction, so each
 * number is part of the callers' contract and renumbering a case silently changes which value they
 * receive.
 */
package com.CalreZa.KLNEKit.Manager;

public final class NoArgSupplierDispatcher implements di.a_2 {
    /**
     * The only state; instances with equal kind behave alike.
     */
    public final int kind;

    public NoArgSupplierDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            // Kinds 0 and 1 belong to KLICONManager, 2 and 3 to KLMacOSSystemNetworkProvider.
            case 0: {
                return KLICONManager.supplyIconDirectory();
            }
            case 1: {
                return KLICONManager.supplyIconCache();
            }
            case 2: {
                return KLMacOSSystemNetworkProvider.supplyInterfaceList();
            }
            case 3: {
                return KLMacOSSystemNetworkProvider.supplyResolverConfig();
            }
            // Kinds 4 to 9 all come from KLPathBlackholeDetector: five map factories followed by a
            // lock.
            case 4: {
                return KLPathBlackholeDetector.newProbeMap();
            }
            case 5: {
                return KLPathBlackholeDetector.newFailureMap();
            }
            case 6: {
                return KLPathBlackholeDetector.newSuccessMap();
            }
            case 7: {
                return KLPathBlackholeDetector.newRouteMap();
            }
            case 8: {
                return KLPathBlackholeDetector.newTimestampMap();
            }
            case 9: {
                return KLPathBlackholeDetector.newLock();
            }
            // Kinds 10 to 16 are the seven KLReportManager suppliers, in a fixed order callers
            // rely on.
            case 10: {
                return KLReportManager.supplyReportQueue();
            }
            case 11: {
                return KLReportManager.supplyReportDirectory();
            }
            case 12: {
                return KLReportManager.supplyUploadClient();
            }
            case 13: {
                return KLReportManager.supplyDeviceInfo();
            }
            case 14: {
                return KLReportManager.supplyAppVersion();
            }
            case 15: {
                return KLReportManager.supplySessionId();
            }
            case 16: {
                return KLReportManager.supplyHttpClient();
            }
            // Kinds 17 to 20 come from KLRuleSetManager, and 21 to 25 from KLRunManager and its
            // retire timer delegate.
            case 17: {
                return KLRuleSetManager.initialRuleSets();
            }
            case 18: {
                return KLRuleSetManager.emptyIndex();
            }
            case 19: {
                return KLRuleSetManager.emptyRuleList();
            }
            case 20: {
                return KLRuleSetManager.emptyProviderMap();
            }
            case 21: {
                return KLRunManager.supplyRunState();
            }
            case 22: {
                return KLRunManager.supplyContextMap();
            }
            case 23: {
                return KLRunManager.supplyRetireQueue();
            }
            case 24: {
                return KLRunManager.supplyStartTime();
            }
            case 25: {
                return KLRunManager$contextRetireTimerDelegate$1.createTimer();
            }
            // Kinds 26 to 28 and the default all use KLSystemNetworkManager, which owns four of
            // the slots.
            case 26: {
                return KLSystemNetworkManager.supplyInterfaceList();
            }
            case 27: {
                return KLSystemNetworkManager.supplyDnsServers();
            }
            case 28: {
                return KLSystemNetworkManager.supplyNetworkState();
            }
        }
        return KLSystemNetworkManager.supplyListeners();
    }
}
