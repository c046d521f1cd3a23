package com.CalreZa.KLNEKit.RawSocket.TCP;

import app.util2.z6_2;
import vh.a_2;

public enum KLTCPDialState {
    None,
    Unanswered,
    Answered;

    /**
     * Built once from values(), so every getEntries call returns the same object.
     */
    private static final a_2 ENTRIES = z6_2.a(values());

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
