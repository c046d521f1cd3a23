package app.chute.core;

/**
 * Turns total counters into per-second rates while holding the last sample snapshot.
 */
public final class SpeedSampler {

    public long lastTxTotal;
    public long lastRxTotal;
    public long lastSampleTime = System.nanoTime();

    /**
     * Stores a snapshot taken now; totals whose bit is set in {@code mask} (1 for tx, 2 for rx) are stored as zero.
     */
    public static void resetSnapshot(SpeedSampler sampler, long txTotal, long rxTotal, int mask) {
        // For example, mask 3 stores both totals as zero, and mask 0 stores them unchanged.
        sampler.setSnapshot((mask & 1) != 0 ? 0L : txTotal, (mask & 2) != 0 ? 0L : rxTotal, System.nanoTime());
    }

    public synchronized void setSnapshot(long txTotal, long rxTotal, long nowNanos) {
        this.lastTxTotal = txTotal;
        this.lastRxTotal = rxTotal;
        this.lastSampleTime = nowNanos;
    }

    public synchronized TrafficState sampleRates(long txTotal, long rxTotal, long nowNanos) {
        long dtNanos = nowNanos - lastSampleTime;
        // Clamped to 1 ns so that equal or backward timestamps never divide by zero.
        if (dtNanos < 1L) dtNanos = 1L;
        long txDelta = txTotal - lastTxTotal;
        // A total below the snapshot gives a zero rate instead of a negative one.
        if (txDelta < 0L) txDelta = 0L;
        long rxDelta = rxTotal - lastRxTotal;
        if (rxDelta < 0L) rxDelta = 0L;

        // Computed in double so that delta times 1e9 cannot overflow a long. For example, 500 over
        // 250,000,000 ns gives 2000 per second.
        long txSpeed = (long) ((double) txDelta * 1_000_000_000d / (double) dtNanos);
        long rxSpeed = (long) ((double) rxDelta * 1_000_000_000d / (double) dtNanos);
        TrafficState next = new TrafficState(txTotal, rxTotal, txSpeed, rxSpeed);

        // Each sample becomes the baseline for the next one.
        setSnapshot(txTotal, rxTotal, nowNanos);
        return next;
    }
}
