/*
 * Binds an engine and a magic socket into a one-argument callback that forwards to a static
 * KLTailscaleEngine configuration method. Kind 0 casts the argument to a List of endpoints, and
 * every other kind casts it to a Map. The chosen method's result is returned unchanged.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.c_2;

import java.util.List;
import java.util.Map;

// One-argument callback bound to an engine and a magic socket; kind selects the target method.
public final class TailscaleEngineCallback implements c_2 {
    public final int kind;
    public final KLTailscaleEngine engine;
    public final KLTailscaleMagicSock sock;

    public TailscaleEngineCallback(KLTailscaleEngine engine, KLTailscaleMagicSock sock, int kindMarker) {
        this.kind = kindMarker;
        this.engine = engine;
        this.sock = sock;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 0:
                return KLTailscaleEngine.configureMagicSockEndpoints(engine, sock, (List) arg);
            default:
                return KLTailscaleEngine.configureMagicSock(engine, sock, (Map) arg);
        }
    }
}
