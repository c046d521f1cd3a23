/*
 * Whether a URL session avoids HTTP/3, prefers it, or uses only it; getEntries() returns the
 * cached constants.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLURLSessionHTTP3Mode {

    OFF,
    PREFERRED,
    ONLY;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
