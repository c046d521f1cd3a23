/*
 * Defers a call that hands a KLAdapterFactory to a static creator on KLMonoUDPAdapter for caseId
 * 0, KLVLESSUDPStream for 1, or KLVMessUDPStream for any other value, returning what it builds.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory;

public final class UDPFactoryTask implements ci.a_2 {
    public final KLAdapterFactory factory;
    public final int caseId;

    public UDPFactoryTask(KLAdapterFactory factory, int caseId) {
        this.caseId = caseId;
        this.factory = factory;
    }

    @Override
    public final Object invoke() {
        switch (caseId) {
            case 0: return KLMonoUDPAdapter.createPolicySocket(factory);
            case 1: return KLVLESSUDPStream.createPolicySocket(factory);
            default: return KLVMessUDPStream.createPolicyTcpSocket(factory);
        }
    }
}
