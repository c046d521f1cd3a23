/*
 * An immutable pair of receive and transmit speeds. Equality, hashing and text form all use both
 * fields.
 */
package app.tunnel;

/**
 * Traffic throughput sample with receive and transmit speeds.
 */
public final class TrafficSample {

    /** Receive speed. */
    public final long rxSpeed;
    /** Transmit speed. */
    public final long txSpeed;

    public TrafficSample(long rxSpeed, long txSpeed) {
        this.rxSpeed = rxSpeed;
        this.txSpeed = txSpeed;
    }

    /**
     * The instanceof check also returns false for null, and both speeds must match exactly.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TrafficSample)) {
            return false;
        }
        TrafficSample sample = (TrafficSample) other;
        if (rxSpeed != sample.rxSpeed) {
            return false;
        }
        return txSpeed == sample.txSpeed;
    }

    @Override
    public final int hashCode() {
        // Computes 31 × hash(rx) + hash(tx); for rx = 1 and tx = 2 that gives 31 + 2 = 33, and
        // overflow wraps silently.
        int result = Long.hashCode(rxSpeed);
        return Long.hashCode(txSpeed) + result * 31;
    }

    @Override
    public final String toString() {
        // Produces, for example, "TrafficSample(rxSpeed=1, txSpeed=2)".
        StringBuilder sb = new StringBuilder("TrafficSample(rxSpeed=");
        sb.append(rxSpeed);
        sb.append(", txSpeed=");
        sb.append(txSpeed);
        sb.append(')');
        return sb.toString();
    }
}
