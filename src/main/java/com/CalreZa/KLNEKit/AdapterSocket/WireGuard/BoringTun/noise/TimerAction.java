package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise;

import app.util2.z6_2;

/**
 * Declaration order fixes ordinal() and the order of getEntries().
 */
public enum TimerAction {
    sendHandshakeInitiation,
    sendKeepalive,
    sendPersistentKeepalive,
    clearPackets,
    connectionExpired,
    clearCookie;

    private static final vh.a_2 entries = z6_2.a(values());

    public static vh.a_2 getEntries() {
        return entries;
    }
}
