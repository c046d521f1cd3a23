package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import app.util2.z6_2;

import vh.EnumEntries;

public enum KLTailscaleRuntimePlatform {
    Android,
    IOS,
    TvOS,
    MacOS,
    Linux,
    Windows,
    Other;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = z6_2.a(values());
    }

    private KLTailscaleRuntimePlatform() {
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
