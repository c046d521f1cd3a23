/*
 * Three route kinds, Address, Subnet and Default; getEntries returns the list of constants built
 * once at class load.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTSRouteKind {
    Address,
    Subnet,
    Default;

    private static final EnumEntries<KLTSRouteKind> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private KLTSRouteKind() {
    }

    public static EnumEntries<KLTSRouteKind> getEntries() {
        return $ENTRIES;
    }
}
