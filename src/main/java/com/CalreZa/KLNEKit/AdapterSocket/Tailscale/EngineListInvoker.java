/*
 * Forwards one collection of peer data to the engine along with a captured sock: kind 0 sends a
 * List to onEndpointList, while any other kind sends a Map to onPeerMap.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import di.c_2;

import java.util.List;
import java.util.Map;

public final class EngineListInvoker
implements c_2 {
    public final KLTailscaleEngine engine;
    public final KLTailscaleMagicSock sock;
    public final int kind;

    public EngineListInvoker(KLTailscaleEngine engine, KLTailscaleMagicSock sock, int kind) {
        // Neither engine nor sock is checked for null; both go straight to the engine helpers.
        this.kind = kind;
        this.engine = engine;
        this.sock = sock;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            default: {
                return KLTailscaleEngine.onPeerMap(this.engine, this.sock, (Map)input);
            }
            case 0: 
        }
        return KLTailscaleEngine.onEndpointList(this.engine, this.sock, (List)input);
    }
}
