package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import app.util2.z6_2;

import vh.EnumEntries;

public enum KLTailscaleAddressFamily {
    IPv4,
    IPv6;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = z6_2.a(values());
    }

    private KLTailscaleAddressFamily() {
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
