package app.vpn2;

import app.callbacks2.AndroidTunPackageMetadata;

/**
 * Pairs package metadata (null for a failed lookup) with a timestamp; this class sets no unit for it.
 */
public final class TimedValue {
    public final AndroidTunPackageMetadata value;
    public final long timestamp;

    public TimedValue(AndroidTunPackageMetadata value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }
}
