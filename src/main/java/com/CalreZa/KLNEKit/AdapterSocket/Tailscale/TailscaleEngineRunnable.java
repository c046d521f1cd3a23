/*
 * Defers a three-argument call on a magic socket or an engine until run() executes. Kind 0 sets an
 * exit-node key for a peer entry on the socket. Kinds 1 and 2, and any other value, pass a control
 * client to KLTailscaleEngine together with a control map, a netmap snapshot or a map-stream
 * result.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import java.util.Map;

// Runs a three-argument action on a magic socket or an engine; kind selects which.
public final class TailscaleEngineRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object key;
    public final Object value;

    /**
     * The parameter names fit kind 0 only; for the engine kinds the second argument must be the
     * control client and the third the payload.
     */
    public TailscaleEngineRunnable(Object sock, Object exitNodeKey, Object peer, int kindMarker) {
        this.kind = kindMarker;
        this.target = sock;
        this.key = exitNodeKey;
        this.value = peer;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                KLTailscaleMagicSock.setExitNodeKeyHex((KLTailscaleMagicSock) target, (String) key, (KLTailscaleMagicSock.PeerEntry) value);
                return;
            case 1:
                KLTailscaleEngine.applyControlMap((KLTailscaleEngine) target, (KLTailscaleControlClient) key, (Map) value);
                return;
            case 2:
                KLTailscaleEngine.handleNetmapUpdate((KLTailscaleEngine) target, (KLTailscaleControlClient) key, (KLTailscaleNetmapSnapshot) value);
                return;
            default:
                KLTailscaleEngine.handleMapStreamResult((KLTailscaleEngine) target, (KLTailscaleControlClient) key, (KLTailscaleMapStreamResult) value);
                return;
        }
    }
}
