/*
 * Binds a KLSS2022UDPAdapter to one static action run by invoke(): disconnectAdapter for caseId 0,
 * buildHoppingSnapshot for 1, settlePinUnresolved for any other value.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

public final class UDPSS2022Task implements ci.a_2 {
    public final KLSS2022UDPAdapter adapter;
    public final int caseId;

    public UDPSS2022Task(KLSS2022UDPAdapter adapter, int caseId) {
        this.caseId = caseId;
        this.adapter = adapter;
    }

    @Override
    public final Object invoke() {
        switch (caseId) {
            case 0: return KLSS2022UDPAdapter.disconnectAdapter(adapter);
            case 1: return KLSS2022UDPAdapter.buildHoppingSnapshot(adapter);
            default: return KLSS2022UDPAdapter.settlePinUnresolved(adapter);
        }
    }
}
