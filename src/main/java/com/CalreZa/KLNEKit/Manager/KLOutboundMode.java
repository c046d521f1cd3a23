package com.CalreZa.KLNEKit.Manager;

import app.util2.ConvertersKt;

/**
 * The ordinals of Rule, Direct and Proxy follow this declaration order.
 */
public enum KLOutboundMode {
    Rule,
    Direct,
    Proxy;  private static final enums.EnumEntryList $ENTRIES = ConvertersKt.wrapEntries(values());


    public static enums.EnumEntryList getEntries() {
        return $ENTRIES;
    }

}
