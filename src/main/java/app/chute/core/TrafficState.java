/*
 * Immutable value holding transmit and receive totals and speeds, compared and hashed over all
 * four fields.
 */
package app.chute.core;

/**
 * Immutable traffic totals and speeds.
 */
public final class TrafficState {
    public final long txTotal;
    public final long rxTotal;
    public final long txSpeed;
    public final long rxSpeed;

    /**
     * The state before any sample: every total and speed is 0.
     */
    public TrafficState() {
        this(0L, 0L, 0L, 0L);
    }

    public TrafficState(long txTotal, long rxTotal, long txSpeed, long rxSpeed) {
        this.txTotal = txTotal;
        this.rxTotal = rxTotal;
        this.txSpeed = txSpeed;
        this.rxSpeed = rxSpeed;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TrafficState)) {
            return false;
        }
        TrafficState other = (TrafficState) o;
        if (txTotal != other.txTotal) {
            return false;
        }
        if (rxTotal != other.rxTotal) {
            return false;
        }
        if (txSpeed != other.txSpeed) {
            return false;
        }
        return rxSpeed == other.rxSpeed;
    }

    @Override
    public final int hashCode() {
        // Chains 31 times the running hash with each field in order txTotal, rxTotal, txSpeed,
        // rxSpeed; all four zero gives 0.
        int result = ((Long.hashCode(txTotal) * 31 + Long.hashCode(rxTotal)) * 31 + Long.hashCode(txSpeed)) * 31;
        return Long.hashCode(rxSpeed) + result;
    }

    @Override
    public final String toString() {
        return "ChuteTrafficState(txTotal=" + txTotal + ", rxTotal=" + rxTotal + ", txSpeed=" + txSpeed
                + ", rxSpeed=" + rxSpeed + ")";
    }
}
