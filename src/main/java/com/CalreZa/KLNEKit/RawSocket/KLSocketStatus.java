/*
 * Lifecycle states of a raw socket, declared from Invalid through Connecting, Established and
 * Disconnecting to Closed; getEntries returns them as cached EnumEntries.
 */
package com.CalreZa.KLNEKit.RawSocket;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLSocketStatus {
    Invalid,
    Connecting,
    Established,
    Disconnecting,
    Closed;

    private static final EnumEntries<KLSocketStatus> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLSocketStatus> getEntries() {
        return $ENTRIES;
    }
}
