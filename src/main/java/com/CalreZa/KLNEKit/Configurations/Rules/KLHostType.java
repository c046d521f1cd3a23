/*
 * Enum of host entry kinds: Normal, Alias, DNSServer, the DoH, DoT, DoQ and DoH3 service kinds,
 * and Script, with Unknown first.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLHostType {
    Unknown, Normal, Alias, DNSServer, DoHService, DoTService, DoQService, DoH3Service, Script;

    private static final EnumEntries<KLHostType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLHostType> getEntries() {
        return $ENTRIES;
    }
}
