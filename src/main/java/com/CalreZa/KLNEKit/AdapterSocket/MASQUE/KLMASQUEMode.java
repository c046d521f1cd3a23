package com.CalreZa.KLNEKit.AdapterSocket.MASQUE;

import app.util2.z6_2;

import vh.EnumEntries;

public enum KLMASQUEMode {
    ConnectUDP,
    TCP;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = z6_2.a(values());
    }

    private KLMASQUEMode() {
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
