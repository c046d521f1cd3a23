/*
 * Wraps a companion's nextGeneration as a LongUnaryOperator, with kind choosing between the QUIC
 * socket companion and the TCP socket companion.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC;

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket;

import java.util.function.LongUnaryOperator;

public final class KLQUICGenerationOperator implements LongUnaryOperator {
    public final int kind;
    public final Object companion;
    public KLQUICGenerationOperator(int kind, Object companion) {
        this.kind = kind;
        this.companion = companion;
    }

    @Override
    public final long applyAsLong(long generation) {
        // The companion is cast at call time, so kind 0 needs a QUIC companion and any other kind
        // a TCP companion, or the cast throws ClassCastException.
        switch (kind) {
            case 0: return ((KLKwikQUICSocket.Companion) companion).nextGeneration(generation);
            default: return ((KLTCPSocket.Companion) companion).nextGeneration(generation);
        }
    }
}
