/*
 * Four record kinds in declared order, Unknown first; getEntries returns a list of them built once
 * at class load.
 */
package com.CalreZa.KLNEKit.DNS;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum KLDNSRecordType {
    Unknown,
    All,
    IPv4,
    IPv6;

    private static final EnumEntries<KLDNSRecordType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLDNSRecordType> getEntries() {
        return $ENTRIES;
    }
}
