/*
 * Holds a selector and one captured value, and applies the call's single argument to one of five
 * static helpers. The captured value's expected type depends on kind: an engine, a Map, a byte
 * array, a HashSet, or a String. Kinds 0 to 2 cast the argument to an Integer, and kinds 3 and
 * above cast it to a Map.Entry.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import ci.c_2;

import java.util.HashSet;
import java.util.Map;

// One-argument callback over a single captured value; kind selects the target method.
public final class TailscaleEngineMapFunction implements c_2 {
    public final int kind;
    public final Object captured;

    public TailscaleEngineMapFunction(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 0:
                return KLTailscaleEngine.configureMagicSockIndex((Integer) arg, (KLTailscaleEngine) captured);
            case 1:
                return KLTailscaleEngine.formatRegionId((Integer) arg, (Map) captured);
            case 2:
                return KLTailscaleMagicSock.txIDToHex((Integer) arg, (byte[]) captured);
            case 3:
                return KLTailscaleNetmap.isNotInSet((HashSet) captured, (Map.Entry) arg);
            default:
                return KLTailscaleRelayAllocator.entryValueMatches((String) captured, (Map.Entry) arg);
        }
    }
}
