/*
 * Immutable XHTTP multiplexing limits: concurrency per link, link count, reuse count and a
 * lifetime held as a double.
 */
package com.CalreZa.KLNEKit.Network;

public final class KLXHTTPMuxLimits {

    private final int maxConcurrency;
    private final int maxConnections;
    private final int maxReuseTimes;
    private final double maxLifetime;

    public KLXHTTPMuxLimits(int maxConcurrency, int maxConnections, int maxReuseTimes, double maxLifetime) {
        this.maxConcurrency = maxConcurrency;
        this.maxConnections = maxConnections;
        this.maxReuseTimes = maxReuseTimes;
        this.maxLifetime = maxLifetime;
    }

    public int getMaxConcurrency() {
        return maxConcurrency;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public int getMaxReuseTimes() {
        return maxReuseTimes;
    }

    public double getMaxLifetime() {
        return maxLifetime;
    }

    public boolean enablesMux() {
        // Mux is on when the concurrency or the connection limit is positive. Example: (0, 2, 0,
        // 0.0) enables it, but (0, 0, 5, 60.0) does not, because reuse and lifetime alone are not
        // checked.
        return maxConcurrency > 0 || maxConnections > 0;
    }
}
