/*
 * Two-argument callback that calls a static handler chosen by caseId, with the stored target
 * first. Case 0 passes a KLBaseUDPAdapter.Companion.ListeningRegistration, an Integer and a List
 * to removeRegistration. Every other case passes a KLUDPFlowSession and a KLUDPFlowRemovalReason
 * to one adapter type's flow-removal handler. Target and arguments are cast per case, so a type
 * mismatch throws ClassCastException.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason;
import com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession;

public final class UDPFunction2Dispatcher implements ci.e_2 {
    public final int caseId;
    public final Object target;

    public UDPFunction2Dispatcher(int caseId, Object target) {
        this.caseId = caseId;
        this.target = target;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        int caseId = this.caseId;
        Object target = this.target;
        switch (caseId) {
            // UDPBiFunctionDispatcher case 0 expects its target to be an instance of this class.
            case 0: return KLBaseUDPAdapter.Companion.removeRegistration((KLBaseUDPAdapter.Companion.ListeningRegistration) target, (java.lang.Integer) first, (java.util.List) second);
            case 1: return KLAnyTLSUDPAdapter.onFlowRemoved((KLAnyTLSUDPAdapter) target, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession) first, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason) second);
            // KLHysteria2UDPAdapter, and in case 7 KLStreamUDPAdapter, name their handler
            // handleFlowRemoval rather than onFlowRemoved, yet take the same two arguments.
            case 2: return KLHysteria2UDPAdapter.handleFlowRemoval((KLHysteria2UDPAdapter) target, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession) first, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason) second);
            case 3: return KLMonoUDPAdapter.onFlowRemoved((KLMonoUDPAdapter) target, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession)first, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason)second);
            case 4: return KLSSRUDPAdapter.onFlowRemoved((KLSSRUDPAdapter) target, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession) first, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason) second);
            case 5: return KLSSUDPAdapter.onFlowRemoved((com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSSUDPAdapter) target, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession) first, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason) second);
            case 6: return KLSocks5UDPAdapter.onFlowRemoved((KLSocks5UDPAdapter) target, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession) first, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason) second);
            case 7: return KLStreamUDPAdapter.handleFlowRemoval((KLStreamUDPAdapter) target, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession) first, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason) second);
            case 8: return KLTUICUDPAdapter.onFlowRemoved((com.CalreZa.KLNEKit.AdapterSocket.UDP.KLTUICUDPAdapter) target, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowSession) first, (com.CalreZa.KLNEKit.Tunnel.UDP.Flow.KLUDPFlowRemovalReason) second);
            // Any caseId outside 0 to 8, negatives included, reaches the KLTrojanUDPAdapter
            // handler rather than failing.
            default: return KLTrojanUDPAdapter.onFlowRemoved((KLTrojanUDPAdapter) target, (KLUDPFlowSession) first, (KLUDPFlowRemovalReason) second);
        }
    }
}
