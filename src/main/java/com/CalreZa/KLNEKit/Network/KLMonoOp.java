/*
 * Mono operations up, down, ack and close. Each has a lowercase wire name from getWireName, which
 * stays fixed if a constant is renamed.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLMonoOp {
    Up("up"),
    Down("down"),
    Ack("ack"),
    Close("close");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireName;

    KLMonoOp(String wireName) {
        this.wireName = wireName;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getWireName() {
        return this.wireName;
    }
}
