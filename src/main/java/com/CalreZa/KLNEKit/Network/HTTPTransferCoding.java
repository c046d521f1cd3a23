/*
 * Transfer codings for a body: Unknown and Empty, plus chunked, compress, deflate and gzip. The
 * entries are cached once.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HTTPTransferCoding {
    Unknown(),
    Empty(),
    Chunked(),
    Compress(),
    Deflate(),
    GZIP();

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(HTTPTransferCoding.values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
