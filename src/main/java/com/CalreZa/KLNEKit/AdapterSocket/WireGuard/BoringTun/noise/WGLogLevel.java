package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise;

import app.util2.z6_2;

/**
 * Ordinals run from 0 for ERROR to 3 for DEBUG, in declaration order.
 */
public enum WGLogLevel {
    ERROR,
    WARNING,
    INFO,
    DEBUG;

    private static final vh.a_2 entries = z6_2.a(values());

    public static vh.a_2 getEntries() {
        return entries;
    }
}
