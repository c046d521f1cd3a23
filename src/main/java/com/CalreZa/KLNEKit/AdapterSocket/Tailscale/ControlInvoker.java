/*
 * Routes one control-stream value to the engine together with its client: kind 0 expects a
 * KLTailscaleNetmapSnapshot and calls onNetmapSnapshot, while any other kind expects a Map and
 * calls onControlMap.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import di.c_2;

import java.util.Map;

public final class ControlInvoker
implements c_2 {
    public final int kind;
    public final KLTailscaleEngine engine;
    public final KLTailscaleControlClient client;

    public ControlInvoker(KLTailscaleEngine engine, KLTailscaleControlClient client, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.client = client;
    }

    @Override
    public final Object invoke(Object input) {
        // Case 0 leaves the switch and reaches the snapshot call below; input of the wrong type
        // fails the cast.
        switch (this.kind) {
            default: {
                return KLTailscaleEngine.onControlMap(this.engine, this.client, (Map)input);
            }
            case 0: 
        }
        return KLTailscaleEngine.onNetmapSnapshot(this.engine, this.client, (KLTailscaleNetmapSnapshot)input);
    }
}
