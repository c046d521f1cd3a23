/*
 * Wraps a KLTrojanUDPAdapter and a mode so a setup step can run later through invoke(). Mode 0
 * returns the result of initRelaySocket. Any other value, not only 1, falls through to
 * initPendingPackets.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

public final class TrojanUDPAdapterTask implements ci.a_2 {
    public final KLTrojanUDPAdapter adapter;
    public final int mode;

    public TrojanUDPAdapterTask(KLTrojanUDPAdapter adapter, int mode) {
        this.mode = mode;
        this.adapter = adapter;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        KLTrojanUDPAdapter adapter = this.adapter;
        switch (mode) {
            case 0:
                return KLTrojanUDPAdapter.initRelaySocket(adapter);
            default:
                return KLTrojanUDPAdapter.initPendingPackets(adapter);
        }
    }
}
