/*
 * Tags where an event comes from: the proxy, an adapter or the tunnel. Entries are cached at class
 * load.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLEventSource {
    Proxy,
    Adapter,
    Tunnel;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
