/*
 * Four upstream roles declared in order Primary, Direct, ProxyServer, Fallback; getEntries returns
 * one list built once at class load.
 */
package com.CalreZa.KLNEKit.DNS;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum KLDNSUpstreamRole {
    Primary,
    Direct,
    ProxyServer,
    Fallback;

    private static final EnumEntries<KLDNSUpstreamRole> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLDNSUpstreamRole> getEntries() {
        return $ENTRIES;
    }
}
