/*
 * Names six timer-driven actions; getEntries() returns a list built once from values(), in
 * declaration order.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TimerAction {
    sendHandshakeInitiation,
    sendKeepalive,
    sendPersistentKeepalive,
    clearPackets,
    connectionExpired,
    clearCookie;

    private static final EnumEntries<TimerAction> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<TimerAction> getEntries() {
        return entries;
    }
}
