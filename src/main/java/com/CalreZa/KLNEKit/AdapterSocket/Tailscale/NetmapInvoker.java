/*
 * One-argument c_2 callback for netmap and peer lookups. Kind 0 finds a peer in a snapshot by
 * Integer, kind 1 hands peer bytes to the engine, and any other kind resolves a Long node id
 * against two LinkedHashMaps.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import di.c_2;

import java.util.LinkedHashMap;

public final class NetmapInvoker
implements c_2 {
    public final int kind;
    public final Object primary;
    public final Object secondary;

    /**
     * Fixes kind 1, with the engine as primary and the peer as secondary.
     */
    public NetmapInvoker(KLTailscaleEngine engine, KLTailscalePeer peer) {
        this.kind = 1;
        this.primary = engine;
        this.secondary = peer;
    }

    /**
     * Kind is given in the middle; for kind 0, secondary must be a snapshot and primary an engine,
     * and for kinds above 1 both must be LinkedHashMaps.
     */
    public NetmapInvoker(Object secondary, int kind, Object primary) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            default: {
                return KLTailscaleNetmap.lookupNode((LinkedHashMap)this.secondary, (LinkedHashMap)this.primary, (Long)input);
            }
            case 1: {
                return KLTailscaleEngine.handlePeerData((KLTailscaleEngine)this.primary, (KLTailscalePeer)this.secondary, (byte[])input);
            }
            case 0: 
        }
        return KLTailscaleEngine.lookupSnapshotPeer((KLTailscaleNetmapSnapshot)this.secondary, (KLTailscaleEngine)this.primary, (Integer)input);
    }
}
