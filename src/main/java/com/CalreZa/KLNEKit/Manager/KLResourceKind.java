/*
 * Six kinds of tracked resource, from tunnels to engine contexts, each with a display name.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLResourceKind {
    Tunnel,
    UDPFlow,
    UDPPending,
    PooledConnection,
    DNSQuery,
    EngineContext;  private static final EnumEntries<KLResourceKind> $ENTRIES = EnumEntriesKt.enumEntries(values());


    /**
     * getEntries returns the constants in declaration order, built once from values().
     */
    public static EnumEntries<KLResourceKind> getEntries() {
        return $ENTRIES;
    }

    /**
     * Display names are lowercase and hyphenated, e.g. UDPFlow gives udp-flow; a constant without
     * a case throws NoWhenBranchMatchedException.
     */
    public final String getDisplayName() {
        switch (this) {
            case Tunnel:
                return "tunnel";
            case UDPFlow:
                return "udp-flow";
            case UDPPending:
                return "udp-pending";
            case PooledConnection:
                return "pooled-connection";
            case DNSQuery:
                return "dns-query";
            case EngineContext:
                return "engine-context";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

}
