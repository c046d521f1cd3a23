package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import app.util2.z6_2;

import vh.EnumEntries;

public enum KLTailscaleKeyType {
    Machine("mkey:"),
    Node("nodekey:"),
    Disco("discokey:");

    private static final EnumEntries $ENTRIES;
    private final String prefix;

    static {
        $ENTRIES = z6_2.a(values());
    }

    private KLTailscaleKeyType(String prefix) {
        this.prefix = prefix;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getPrefix() {
        return this.prefix;
    }
}
