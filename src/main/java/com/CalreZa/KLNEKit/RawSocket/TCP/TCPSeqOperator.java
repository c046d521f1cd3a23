/*
 * Fixes an int step and a selector; applyAsLong passes the step and the current value j to the
 * advanceSequence of KLTCPSocket or KLTUNTCPSocket and returns its result.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP;

import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPSocket;

import java.util.function.LongUnaryOperator;

/**
 * Advances a sequence counter by {@code value} on either socket type.
 */
public final class TCPSeqOperator implements LongUnaryOperator {
    public final int selector;
    public final int value;

    /**
     * The step comes before the selector, unlike the socket query constructors.
     */
    public TCPSeqOperator(int value, int selector) {
        this.selector = selector;
        this.value = value;
    }

    @Override // java.util.function.LongUnaryOperator
    public final long applyAsLong(long j) {
        int selector = this.selector;
        int value = this.value;
        switch (selector) {
            case 0:
                return KLTCPSocket.advanceSequence(value, j);
            default:
                return KLTUNTCPSocket.advanceSequence(value, j);
        }
    }
}
