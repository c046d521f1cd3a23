/*
 * Address family of a route, with Unknown alongside IPv4 and IPv6; getEntries returns the cached
 * Kotlin EnumEntries of the constants.
 */
package com.CalreZa.KLNEKit.Network.RouteTable;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum KLRouteAddressFamily {
    Unknown,
    IPv4,
    IPv6;

    private static final EnumEntries<KLRouteAddressFamily> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLRouteAddressFamily> getEntries() {
        return $ENTRIES;
    }
}
