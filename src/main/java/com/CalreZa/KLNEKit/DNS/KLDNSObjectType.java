/*
 * Two message kinds, Query and Response; getEntries returns a list of them built once at class
 * load.
 */
package com.CalreZa.KLNEKit.DNS;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum KLDNSObjectType {
    Query,
    Response;

    private static final EnumEntries<KLDNSObjectType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLDNSObjectType> getEntries() {
        return $ENTRIES;
    }
}
