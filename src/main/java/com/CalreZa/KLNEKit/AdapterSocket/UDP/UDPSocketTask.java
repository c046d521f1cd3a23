/*
 * Pairs a KLMonoUDPAdapter with a KLUDPSocket so invoke() later runs runSocketTask or
 * finishSocketTask with both.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket;

public final class UDPSocketTask implements ci.a_2 {
    public final KLMonoUDPAdapter adapter;
    public final int caseId;
    public final KLUDPSocket socket;

    /**
     * The two constructors differ only in argument order: adapter first sets caseId 0, socket
     * first sets caseId 1.
     */
    public UDPSocketTask(KLMonoUDPAdapter adapter, KLUDPSocket socket) {
        this.caseId = 0;
        this.adapter = adapter;
        this.socket = socket;
    }

    public UDPSocketTask(KLUDPSocket socket, KLMonoUDPAdapter adapter) {
        this.caseId = 1;
        this.socket = socket;
        this.adapter = adapter;
    }

    @Override
    public final Object invoke() {
        switch (caseId) {
            case 0: return KLMonoUDPAdapter.runSocketTask(adapter, socket);
            default: return KLMonoUDPAdapter.finishSocketTask(adapter, socket);
        }
    }
}
