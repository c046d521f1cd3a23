package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import app.util2.z6_2;

import vh.EnumEntries;

public enum KLTailscalePeerPathState {
    Unknown,
    Derp,
    Probing,
    Direct;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = z6_2.a(values());
    }

    private KLTailscalePeerPathState() {
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
