/*
 * Captures two values and forwards the single call argument with them to a static engine or netmap
 * helper. Kind 0 builds a DERP client from a snapshot for an Integer argument, and kind 1 sends a
 * byte array to a peer. Any other kind passes a Long with two LinkedHashMaps to
 * KLTailscaleNetmap.removePeer.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.c_2;

import java.util.LinkedHashMap;

// One-argument callback over two captured values; kind selects the target method.
public final class TailscaleNetmapFunction implements c_2 {
    public final int kind;
    public final Object engine;
    public final Object peer;

    /**
     * This form fixes kind 1, so it always sends packets to the given peer through the given
     * engine.
     */
    public TailscaleNetmapFunction(KLTailscaleEngine engine, KLTailscalePeer peer) {
        this.kind = 1;
        this.engine = engine;
        this.peer = peer;
    }

    /**
     * In the general form the fields named engine and peer hold whatever the kind needs; for kind
     * 2, for example, both hold LinkedHashMaps.
     */
    public TailscaleNetmapFunction(Object peer, int kind, Object engine) {
        this.kind = kind;
        this.peer = peer;
        this.engine = engine;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 0:
                return KLTailscaleEngine.createDerpClient((KLTailscaleNetmapSnapshot) peer, (KLTailscaleEngine) engine, (Integer) arg);
            case 1:
                return KLTailscaleEngine.sendPacketToPeer((KLTailscaleEngine) engine, (KLTailscalePeer) peer, (byte[]) arg);
            default:
                return KLTailscaleNetmap.removePeer((LinkedHashMap) peer, (LinkedHashMap) engine, (Long) arg);
        }
    }
}
