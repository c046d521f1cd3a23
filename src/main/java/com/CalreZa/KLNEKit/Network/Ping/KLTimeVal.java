/*
 * JNA structure laid out as two longs, seconds then microseconds, built from a millisecond
 * timeout.
 */
package com.CalreZa.KLNEKit.Network.Ping;

import com.sun.jna.Structure;

@Structure.FieldOrder({"tvSec", "tvUsec"})
public final class KLTimeVal extends Structure {
    private final int timeoutMs;
    public long tvSec;
    public long tvUsec;

    public KLTimeVal(int timeoutMs) {
        // Timeouts below 1 ms are raised to 1 ms, giving tvSec 0 and tvUsec 1000; 2500 ms gives
        // tvSec 2 and tvUsec 500000.
        if (timeoutMs < 1) {
            timeoutMs = 1;
        }
        this.timeoutMs = timeoutMs;
        this.tvSec = timeoutMs / 1000;
        this.tvUsec = (timeoutMs % 1000) * 1000;
    }

    public final int getTimeoutMs$KLNEKit_Kotlin() {
        return this.timeoutMs;
    }
}
