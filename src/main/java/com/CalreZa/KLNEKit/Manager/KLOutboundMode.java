/*
 * Three outbound modes, Rule, Direct and Proxy; getEntries lists them in that order.
 */
package com.CalreZa.KLNEKit.Manager;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLOutboundMode {
    Rule,
    Direct,
    Proxy;  private static final EnumEntries<KLOutboundMode> $ENTRIES = EnumEntriesKt.enumEntries(values());


    public static EnumEntries<KLOutboundMode> getEntries() {
        return $ENTRIES;
    }

}
