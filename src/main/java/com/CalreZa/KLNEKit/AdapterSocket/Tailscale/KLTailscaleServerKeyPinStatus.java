package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import app.util2.z6_2;

import vh.EnumEntries;

public enum KLTailscaleServerKeyPinStatus {
    Invalid,
    Recorded,
    Unchanged,
    Changed,
    PersistenceFailed;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = z6_2.a(values());
    }

    private KLTailscaleServerKeyPinStatus() {
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
