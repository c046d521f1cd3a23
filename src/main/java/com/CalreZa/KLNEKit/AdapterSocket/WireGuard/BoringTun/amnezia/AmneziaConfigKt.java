/*
 * Null-tolerant header helpers. With no AmneziaConfig, the header value is the packet type itself
 * and matching is plain equality, so for example type 1 matches only header 1. With a config
 * present, both questions go to the config.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia;

public final class AmneziaConfigKt {
    public static final boolean amneziaHeaderMatches(AmneziaConfig amneziaConfig, int packetType, long actualHeader) {
        if (amneziaConfig == null) {
            return actualHeader == packetType;
        }
        return amneziaConfig.headerMatches(actualHeader, packetType);
    }

    public static final long amneziaHeaderValue(AmneziaConfig amneziaConfig, int packetType) {
        return amneziaConfig == null ? (long) packetType : amneziaConfig.headerValueForType(packetType);
    }
}
