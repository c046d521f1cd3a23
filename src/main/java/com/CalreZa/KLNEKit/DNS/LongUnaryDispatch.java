/*
 * Adapts activateRedirect2 so it can be passed wherever a LongUnaryOperator is expected, returning
 * its result unchanged.
 */
package com.CalreZa.KLNEKit.DNS;

import java.util.function.LongUnaryOperator;

public final class LongUnaryDispatch implements LongUnaryOperator {
    @Override
    public final long applyAsLong(long value) {
        return KLDNSManager.activateRedirect2(value);
    }
}
