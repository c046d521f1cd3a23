package com.CalreZa.KLNEKit.Controller;

import app.util2.ConvertersKt;

import enums.EnumEntries;

public enum KLControlCallOrigin {
    None,
    Script,
    Mcp;

    /**
     * Built once when the class loads, from values(), so its order is the declaration order.
     */
    private static final EnumEntries $ENTRIES = ConvertersKt.wrapEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
