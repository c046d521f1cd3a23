package com.CalreZa.KLNEKit.Manager;

import errors.ExhaustiveError;

import app.util2.ConvertersKt;

public enum KLResourceKind {
    Tunnel,
    UDPFlow,
    UDPPending,
    PooledConnection,
    DNSQuery,
    EngineContext;  private static final enums.EnumEntryList $ENTRIES = ConvertersKt.wrapEntries(values());


    public static enums.EnumEntryList getEntries() {
        return $ENTRIES;
    }

    /**
     * Display names are lowercase and hyphenated, e.g. UDPFlow gives udp-flow; a constant without
     * a case throws ExhaustiveError.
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
                throw new ExhaustiveError(false, 12);
        }
    }

}
