package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import app.util2.z6_2;

import vh.EnumEntries;

public enum KLTailscaleMapStreamResult {
    Stopped,
    Closed,
    Failed,
    WatchdogExpired;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = z6_2.a(values());
    }

    private KLTailscaleMapStreamResult() {
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
