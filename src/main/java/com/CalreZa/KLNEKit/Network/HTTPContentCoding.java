/*
 * Content codings a body can carry. Unknown and Empty come first, so the named codings start at
 * ordinal 2, and getEntries returns one list built once.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HTTPContentCoding {
    Unknown(),
    Empty(),
    AES128GCM(),
    BR(),
    Compress(),
    Deflate(),
    Exi(),
    GZIP(),
    ZSTD();

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(HTTPContentCoding.values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
