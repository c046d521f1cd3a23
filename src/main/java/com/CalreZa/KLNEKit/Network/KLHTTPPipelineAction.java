package com.CalreZa.KLNEKit.Network;

import app.util2.z6_2;
import vh.a_2;

public enum KLHTTPPipelineAction {
    Continue,
    Return,
    Reject,
    Abort;

    /**
     * Cached from values() at class load; getEntries always returns it.
     */
    private static final a_2 ENTRIES = z6_2.a(values());

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
