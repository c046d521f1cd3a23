/*
 * Two connection modes, close or keep-alive, whose entries list is built once at class load.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HTTPConnection {
    Close(),
    KeepAlive();

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(HTTPConnection.values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
