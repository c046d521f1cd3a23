/*
 * Pairs a KLSS2022UDPAdapter with a KLUDPSocket for a later call: caseId 0 runs
 * redialServerSocketTask and any other value runs scheduleServerSocketRedial, each given both
 * objects.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket;

public final class UDPSocketAdapterTask implements ci.a_2 {
    public final KLSS2022UDPAdapter adapter;
    public final int caseId;
    public final KLUDPSocket socket;

    public UDPSocketAdapterTask(KLSS2022UDPAdapter adapter, KLUDPSocket socket, int caseId) {
        this.caseId = caseId;
        this.adapter = adapter;
        this.socket = socket;
    }

    @Override
    public final Object invoke() {
        switch (caseId) {
            case 0: return KLSS2022UDPAdapter.redialServerSocketTask(adapter, socket);
            default: return KLSS2022UDPAdapter.scheduleServerSocketRedial(adapter, socket);
        }
    }
}
