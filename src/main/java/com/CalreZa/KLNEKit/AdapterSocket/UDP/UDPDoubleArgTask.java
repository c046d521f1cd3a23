/*
 * Carries a target and a double so invoke() can hand both to a KLMonoUDPAdapter timer tick, a
 * KLRuleSetManager progress call for a KLRuleProvider, or a KLMonoHTTPSocket timer tick.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider;
import com.CalreZa.KLNEKit.Manager.KLRuleSetManager;
import com.CalreZa.KLNEKit.Network.KLMonoHTTPSocket;

public final class UDPDoubleArgTask implements ci.a_2 {
    public final int caseId;
    public final Object target;
    public final double value;

    public UDPDoubleArgTask(Object obj, double value, int caseId) {
        this.caseId = caseId;
        this.target = obj;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (caseId) {
            case 0: return KLMonoUDPAdapter.onTimerTick((KLMonoUDPAdapter)target, value);
            case 1: return KLRuleSetManager.onProviderProgress((KLRuleProvider) target, value);
            // Any caseId besides 0 and 1 arrives here, so target must then be a KLMonoHTTPSocket
            // or the cast throws.
            default: return KLMonoHTTPSocket.onTimerTick((KLMonoHTTPSocket) target, value);
        }
    }
}
