/*
 * Adapts a two-argument e_2 callback to java.util.function.BiFunction; kind picks which
 * KLTailscaleEngine helper receives the stored function and both arguments.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import di.e_2;

import java.util.function.BiFunction;

public final class BiFunctionWrapper
implements BiFunction {
    public final int kind;
    public final e_2 function;

    public BiFunctionWrapper(int kind, e_2 function) {
        this.kind = kind;
        this.function = function;
    }

    @Override
    public final Object apply(Object left, Object right) {
        // Kinds 0 and 1 cast function to EngineBiCall, and any other kind casts it to
        // MagicSockInvoker, so a mismatched pairing fails only when apply runs.
        switch (this.kind) {
            default: {
                return KLTailscaleEngine.Companion.applyEntryUpdate((MagicSockInvoker)this.function, left, right);
            }
            case 1: {
                return KLTailscaleEngine.applyMerge((EngineBiCall)this.function, left, right);
            }
            case 0: 
        }
        return KLTailscaleEngine.applyUpdate((EngineBiCall)this.function, left, right);
    }
}
