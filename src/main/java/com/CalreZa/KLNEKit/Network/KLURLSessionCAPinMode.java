/*
 * Three ways to check a server certificate: pinned CAs only, system CAs plus pinned ones, or the
 * signature alone.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLURLSessionCAPinMode {

    PINNED_ONLY,

    SYSTEM_AND_PINNED,

    SIGNATURE_ONLY;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
