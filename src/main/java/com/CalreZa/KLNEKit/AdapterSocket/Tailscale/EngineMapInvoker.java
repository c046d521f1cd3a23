/*
 * One-argument c_2 callback that pairs a captured object with the input and calls a lookup or
 * predicate chosen by kind. The captured object's type depends on kind: an engine for 0, a Map for
 * 1, a byte array for 2, a HashSet for 3, and a String for any other kind.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import di.c_2;

import java.util.HashSet;
import java.util.Map;

public final class EngineMapInvoker
implements c_2 {
    public final int kind;
    public final Object captured;

    public EngineMapInvoker(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object input) {
        // Kinds 0 to 2 take an Integer input and all others take a Map.Entry; captured is passed
        // first for entries and second for Integer lookups, matching each helper's parameter
        // order.
        switch (this.kind) {
            default: {
                return KLTailscaleRelayAllocator.matchesEntry((String)this.captured, (Map.Entry)input);
            }
            case 3: {
                return KLTailscaleNetmap.isKnownEntry((HashSet)this.captured, (Map.Entry)input);
            }
            case 2: {
                return KLTailscaleMagicSock.byteAt((Integer)input, (byte[])this.captured);
            }
            case 1: {
                return KLTailscaleEngine.lookupInMap((Integer)input, (Map)this.captured);
            }
            case 0: 
        }
        return KLTailscaleEngine.lookupById((Integer)input, (KLTailscaleEngine)this.captured);
    }
}
