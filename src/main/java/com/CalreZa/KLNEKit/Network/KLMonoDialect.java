/*
 * The two Mono dialects, each bound to its protocol label from KLMonoCodecKt. getLabel returns
 * that string, so those constants and these entries must change together.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLMonoDialect {
    Papaya(KLMonoCodecKt.KL_MONO_PROTOCOL_LABEL),
    Mango(KLMonoCodecKt.KL_MONO_MANGO_PROTOCOL_LABEL);

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String label;

    KLMonoDialect(String label) {
        this.label = label;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getLabel() {
        return this.label;
    }
}
