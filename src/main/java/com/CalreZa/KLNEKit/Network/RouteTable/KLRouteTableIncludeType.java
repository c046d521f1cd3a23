package com.CalreZa.KLNEKit.Network.RouteTable;

import app.util2.ConvertersKt;

import enums.EnumEntries;

/**
 * Selects which families a route query returns. All covers both IPv4 and IPv6.
 */
public enum KLRouteTableIncludeType {
    All,
    IPv4,
    IPv6;

    private static final EnumEntries $ENTRIES = ConvertersKt.toEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
