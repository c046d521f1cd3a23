package app.vpn2;

/**
 * Pairs package metadata with a timestamp; this class sets no unit for it.
 */
public final class TimedValue {
    public final PackageMetadata value;
    public final long timestamp;

    public TimedValue(PackageMetadata value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }
}
