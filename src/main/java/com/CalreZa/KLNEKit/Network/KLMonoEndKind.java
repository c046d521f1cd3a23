package com.CalreZa.KLNEKit.Network;

import app.util2.z6_2;
import vh.a_2;

public enum KLMonoEndKind {
    Running(0),
    Finished(1),
    ConnectStatus(2);

    private static final a_2 ENTRIES = z6_2.a(values());

    /**
     * Flags equal the ordinals 0, 1 and 2; reordering constants breaks that match.
     */
    private final int flags;

    KLMonoEndKind(int flags) {
        this.flags = flags;
    }

    public static a_2 getEntries() {
        return ENTRIES;
    }

    public final int getFlags() {
        return this.flags;
    }
}
