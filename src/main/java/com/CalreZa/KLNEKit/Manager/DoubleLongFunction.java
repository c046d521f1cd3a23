/*
 * Captures a long and a double so that KLRuleSetManager.isLocalCacheUsable can be applied as a
 * one-argument check to each Pair2 it receives.
 */
package com.CalreZa.KLNEKit.Manager;

import functions.Function1;

import tuples.Pair2;

public final class DoubleLongFunction implements Function1 {
    public final long longValue;
    public final double doubleValue;

    public DoubleLongFunction(double doubleValue, long longValue) {
        this.longValue = longValue;
        this.doubleValue = doubleValue;
    }

    @Override
    public Object invoke(Object p) {
        return KLRuleSetManager.isLocalCacheUsable(longValue, doubleValue, (Pair2) p);
    }
}
