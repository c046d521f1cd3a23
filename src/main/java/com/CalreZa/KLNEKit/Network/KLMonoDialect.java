package com.CalreZa.KLNEKit.Network;

import app.util2.z6_2;
import vh.a_2;

public enum KLMonoDialect {
    Papaya(KLMonoCodecKt.KL_MONO_PROTOCOL_LABEL),
    Mango(KLMonoCodecKt.KL_MONO_MANGO_PROTOCOL_LABEL);

    private static final a_2 ENTRIES = z6_2.a(values());

    private final String label;

    /**
     * Labels come from KLMonoCodecKt constants, so editing a constant there changes this dialect's
     * label too.
     */
    KLMonoDialect(String label) {
        this.label = label;
    }

    public static a_2 getEntries() {
        return ENTRIES;
    }

    public final String getLabel() {
        return this.label;
    }
}
