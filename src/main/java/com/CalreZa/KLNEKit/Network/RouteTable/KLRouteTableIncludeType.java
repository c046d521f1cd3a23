/*
 * Which routes to include: all, IPv4 only or IPv6 only; getEntries returns the cached Kotlin
 * EnumEntries of the constants.
 */
package com.CalreZa.KLNEKit.Network.RouteTable;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum KLRouteTableIncludeType {
    All,
    IPv4,
    IPv6;

    private static final EnumEntries<KLRouteTableIncludeType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLRouteTableIncludeType> getEntries() {
        return $ENTRIES;
    }
}
