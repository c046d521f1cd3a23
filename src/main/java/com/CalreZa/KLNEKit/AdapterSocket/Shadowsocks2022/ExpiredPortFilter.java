/*
 * Wraps one captured double and a kind as a Function1 predicate: invoke() passes value first and
 * the argument second to the helper the kind selects, casting the argument to Map.Entry, Double or
 * i as that helper needs.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022;

import ci.Function1;

import com.CalreZa.KLNEKit.Manager.KLReportManager;

import java.util.Map;

import nh.i;

public final class ExpiredPortFilter
implements Function1 {
    public final int kind;
    public final double value;

    public ExpiredPortFilter(double value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    // The kind picks which captured predicate runs; anything unknown uses the lower comparison.
    @Override
    public final Object invoke(Object object) {
        switch (this.kind) {
            case 0: {
                return KLSS2022UDPHopSession.isExpired(this.value, (Map.Entry)object);
            }
            case 1: {
                // Unboxing the Double means a null argument throws NullPointerException here and
                // in the default branch.
                double sample = (Double)object;
                return KLReportManager.exceeds(this.value, sample);
            }
            case 2: {
                return KLReportManager.matchesEntry(this.value, (i)object);
            }
            default: {
                double sample = (Double)object;
                return KLReportManager.fallsBelow(this.value, sample);
            }
        }
    }
}
