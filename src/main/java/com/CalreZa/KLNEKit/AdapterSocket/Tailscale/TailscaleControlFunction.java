/*
 * Binds an engine and a control client into a one-argument callback that forwards its argument to
 * a static KLTailscaleEngine method and returns that method's result. Kind 0 casts the argument to
 * a netmap snapshot, and every other kind casts it to a Map control record, so a mismatched
 * argument throws ClassCastException.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.c_2;

import java.util.Map;

// One-argument callback bound to an engine and a control client; kind selects the target method.
public final class TailscaleControlFunction implements c_2 {
    public final int kind;
    public final KLTailscaleEngine engine;
    public final KLTailscaleControlClient client;

    public TailscaleControlFunction(KLTailscaleEngine engine, KLTailscaleControlClient client, int kindMarker) {
        this.kind = kindMarker;
        this.engine = engine;
        this.client = client;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 0:
                return KLTailscaleEngine.onNetmapUpdate(engine, client, (KLTailscaleNetmapSnapshot) arg);
            default:
                return KLTailscaleEngine.applyControlRecord(engine, client, (Map) arg);
        }
    }
}
