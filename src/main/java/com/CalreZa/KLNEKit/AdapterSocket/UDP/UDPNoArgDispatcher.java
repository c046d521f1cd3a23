/*
 * No-argument task that calls one static method on its stored target: caseId 0 and 1 cast it to
 * KLDirectUDPAdapter for closeAllSessionsNow or countActiveSessions, and any other value casts it
 * to KLSSRUDPProtocol for initEmptyKeyChainUser.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

public final class UDPNoArgDispatcher implements ci.a_2 {
    public final int caseId;
    public final Object target;

    public UDPNoArgDispatcher(int caseId, Object obj) {
        this.caseId = caseId;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        int caseId = this.caseId;
        Object target = this.target;
        switch (caseId) {
            case 0: return KLDirectUDPAdapter.closeAllSessionsNow((KLDirectUDPAdapter) target);
            case 1: return KLDirectUDPAdapter.countActiveSessions((KLDirectUDPAdapter) target);
            default: return KLSSRUDPProtocol.initEmptyKeyChainUser((KLSSRUDPProtocol) target);
        }
    }
}
