/*
 * Lists three call origins; getEntries returns one list of them built once at class load.
 */
package com.CalreZa.KLNEKit.Controller;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum KLControlCallOrigin {
    None,
    Script,
    Mcp;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
