/*
 * Four XTLS states for a TLS stream: Unknown, the first application data record, later application
 * data, and not available.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTLSXTLSState {

    Unknown,

    FirstApplicationData,

    ApplicationData,

    NotAvailable;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
