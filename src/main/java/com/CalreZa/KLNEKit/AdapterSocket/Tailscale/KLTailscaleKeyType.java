/*
 * Three key kinds, each bound to a fixed text prefix that getPrefix returns.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLTailscaleKeyType {
    Machine("mkey:"),
    Node("nodekey:"),
    Disco("discokey:");

    private static final EnumEntries<KLTailscaleKeyType> $ENTRIES;
    /**
     * Set once per constant: Machine has "mkey:", Node "nodekey:" and Disco "discokey:"; it never
     * changes afterwards.
     */
    private final String prefix;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    private KLTailscaleKeyType(String prefix) {
        this.prefix = prefix;
    }

    public static EnumEntries<KLTailscaleKeyType> getEntries() {
        return $ENTRIES;
    }

    public final String getPrefix() {
        return this.prefix;
    }
}
