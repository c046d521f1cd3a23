package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import app.util2.z6_2;

import vh.EnumEntries;

public enum KLTSRouteKind {
    Address,
    Subnet,
    Default;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = z6_2.a(values());
    }

    private KLTSRouteKind() {
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
