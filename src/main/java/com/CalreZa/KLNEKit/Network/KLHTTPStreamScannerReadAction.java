/*
 * What an HTTP stream scanner does next: read a header, handle no content, read content, or stop.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLHTTPStreamScannerReadAction {
    ReadHeader,
    WithNoContent,
    ReadContent,
    Stop;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
