package com.CalreZa.KLNEKit.Network;

import app.util2.z6_2;
import vh.a_2;

public enum KLMonoOp {
    Up("up"),
    Down("down"),
    Ack("ack"),
    Close("close");

    private static final a_2 ENTRIES = z6_2.a(values());

    /**
     * wireName is lowercase and differs in case from name(), so one cannot stand in for the other.
     */
    private final String wireName;

    KLMonoOp(String wireName) {
        this.wireName = wireName;
    }

    public static a_2 getEntries() {
        return ENTRIES;
    }

    public final String getWireName() {
        return this.wireName;
    }
}
