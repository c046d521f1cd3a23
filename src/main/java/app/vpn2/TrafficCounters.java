/*
 * Four static AtomicLong counters for received and sent bytes and packets, all starting at zero,
 * which any thread can update without locking.
 */
package app.vpn2;

import java.util.concurrent.atomic.AtomicLong;

public abstract class TrafficCounters {

    public static final AtomicLong rxBytes = new AtomicLong(0L);

    public static final AtomicLong txBytes = new AtomicLong(0L);

    public static final AtomicLong rxPackets = new AtomicLong(0L);

    public static final AtomicLong txPackets = new AtomicLong(0L);
}
