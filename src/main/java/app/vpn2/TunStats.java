/*
 * Mutable traffic state holding last, peak and base values plus counters and a stalled flag, which
 * reset() returns to null, zero or false.
 */
package app.vpn2;

public final class TunStats {
    public Long lastDownload; public Long lastUpload;
    public Long peakDownload; public Long peakUpload;
    public Long baseDownload; public Long baseUpload;
    public int failCount; public int retryCount; public int streak;
    public boolean stalled;

    public final void reset() {
        lastDownload = lastUpload = null;
        peakDownload = peakUpload = null;
        baseDownload = baseUpload = null;
        failCount = retryCount = streak = 0;
        stalled = false;
    }

    /** Counts consecutive growth: increments while active and above the base, otherwise restarts at zero. */
    public static int nextStreak(boolean active, Long base, long current, int previous) {
        // For example, nextStreak(true, 100L, 150, 2) returns 3, while a null base or a current
        // value of 100 returns 0.
        return active && base != null && current > base ? previous + 1 : 0;
    }
}
