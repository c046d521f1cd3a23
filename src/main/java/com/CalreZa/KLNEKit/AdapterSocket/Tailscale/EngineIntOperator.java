/*
 * IntUnaryOperator that delegates each value to KLTailscaleEngine.mapIndex and holds no state of
 * its own.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import java.util.function.IntUnaryOperator;

public final class EngineIntOperator
implements IntUnaryOperator {
    @Override
    public final int applyAsInt(int value) {
        return KLTailscaleEngine.mapIndex(value);
    }
}
