package com.CalreZa.KLNEKit.Network.RouteTable;

import app.util2.ConvertersKt;

import enums.EnumEntries;

/**
 * Address family of a route. Unknown is declared first and so has ordinal 0.
 */
public enum KLRouteAddressFamily {
    Unknown,
    IPv4,
    IPv6;

    private static final EnumEntries $ENTRIES = ConvertersKt.toEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
