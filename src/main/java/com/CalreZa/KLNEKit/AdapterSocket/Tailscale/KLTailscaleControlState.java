package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import app.util2.z6_2;

import vh.EnumEntries;

public enum KLTailscaleControlState {
    Idle,
    FetchingKey,
    Upgrading,
    Handshaking,
    HandshakeComplete,
    Failed;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = z6_2.a(values());
    }

    private KLTailscaleControlState() {
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
