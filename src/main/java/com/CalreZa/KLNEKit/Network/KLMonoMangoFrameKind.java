package com.CalreZa.KLNEKit.Network;

import app.util2.z6_2;
import vh.a_2;

public enum KLMonoMangoFrameKind {
    Datagram(0),
    Close(1);

    private static final a_2 ENTRIES = z6_2.a(values());
    private final int byte_;

    /**
     * getByte returns this value: Datagram is 0 and Close is 1.
     */
    KLMonoMangoFrameKind(int byte_) {
        this.byte_ = byte_;
    }

    public static a_2 getEntries() {
        return ENTRIES;
    }

    public final int getByte() {
        return this.byte_;
    }
}
