/*
 * IPv4 or IPv6 tag for addresses; getEntries exposes the fixed constant list created in the static
 * initializer.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTailscaleAddressFamily {
    IPv4,
    IPv6;

    private static final EnumEntries<KLTailscaleAddressFamily> $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private KLTailscaleAddressFamily() {
    }

    public static EnumEntries<KLTailscaleAddressFamily> getEntries() {
        return $ENTRIES;
    }
}
