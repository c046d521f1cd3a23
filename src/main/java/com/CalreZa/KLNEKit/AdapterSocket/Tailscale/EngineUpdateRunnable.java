/*
 * Applies one queued update, holding three untyped arguments whose types are fixed by kind. Kind 0
 * updates a peer entry on a sock by its String key. Kind 1 applies a control Map, kind 2 applies a
 * netmap snapshot, and any other kind applies a map-stream result, each of these three going to an
 * engine with its control client.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import java.util.Map;

public final class EngineUpdateRunnable
implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Kind is not checked against the argument types here; a mismatch shows up only when run casts
     * them.
     */
    public EngineUpdateRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                KLTailscaleEngine.applyMapStreamResult((KLTailscaleEngine)this.first, (KLTailscaleControlClient)this.second, (KLTailscaleMapStreamResult)this.third);
                return;
            }
            case 2: {
                KLTailscaleEngine.applyNetmapSnapshot((KLTailscaleEngine)this.first, (KLTailscaleControlClient)this.second, (KLTailscaleNetmapSnapshot)this.third);
                return;
            }
            case 1: {
                KLTailscaleEngine.applyControlMap((KLTailscaleEngine)this.first, (KLTailscaleControlClient)this.second, (Map)this.third);
                return;
            }
            case 0: 
        }
        KLTailscaleMagicSock.updatePeer((KLTailscaleMagicSock)this.first, (String)this.second, (KLTailscaleMagicSock.PeerEntry)this.third);
    }
}
