package com.CalreZa.KLNEKit.DNS;

import enums.EnumEntries;

import app.util2.ConvertersKt;

public enum KLDNSUpstreamRole {
    Primary,
    Direct,
    ProxyServer,
    Fallback;

    /**
     * getEntries always returns this one instance, created at class load.
     */
    private static final EnumEntries $ENTRIES = ConvertersKt.wrapEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
