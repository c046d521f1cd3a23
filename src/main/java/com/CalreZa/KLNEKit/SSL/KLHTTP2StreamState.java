package com.CalreZa.KLNEKit.SSL;

import app.util2.z6_2;

import vh.a_2;

/**
 * Declared in the order a stream moves from IDLE to CLOSED.
 */
public enum KLHTTP2StreamState {
    IDLE,
    OPEN,
    HALF_CLOSED_LOCAL,
    HALF_CLOSED_REMOTE,
    CLOSED;

    private static final a_2 ENTRIES = z6_2.a(values());

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
