/*
 * Delays one of two static KLSSUDPAdapter setup calls on the stored adapter until invoke() runs:
 * mode 0 calls initRelaySocket, and every other mode calls initPendingPackets.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

public final class SSUDPAdapterTask implements ci.a_2 {
    public final KLSSUDPAdapter adapter;
    public final int mode;

    public SSUDPAdapterTask(KLSSUDPAdapter adapter, int mode) {
        this.mode = mode;
        this.adapter = adapter;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return KLSSUDPAdapter.initRelaySocket(this.adapter);
            default:
                return KLSSUDPAdapter.initPendingPackets(this.adapter);
        }
    }
}
