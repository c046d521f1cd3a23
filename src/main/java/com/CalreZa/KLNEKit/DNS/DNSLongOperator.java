/*
 * LongUnaryOperator whose applyAsLong returns KLDNSManager.advanceCounter of the operand, holding
 * no state of its own.
 */
package com.CalreZa.KLNEKit.DNS;

import java.util.function.LongUnaryOperator;

public final class DNSLongOperator implements LongUnaryOperator {
    @Override // java.util.function.LongUnaryOperator
    public final long applyAsLong(long operand) {
        return KLDNSManager.advanceCounter(operand);
    }
}
