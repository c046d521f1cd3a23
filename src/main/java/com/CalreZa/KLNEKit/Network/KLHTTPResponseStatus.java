/*
 * Response states: unknown, completed, ongoing or auto-close, with entries cached at class load.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLHTTPResponseStatus {
    Unknown,
    Completed,
    Ongoing,
    AutoClose;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
