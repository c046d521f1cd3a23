package com.CalreZa.KLNEKit.AdapterSocket.UDP;

import app.util2.z6_2;

public enum KLMonoUDPNativeState {
    Usable,
    Broken,
    Probing;

    /**
     * Returns a value built once, when the class loads, from values(), so it keeps declaration
     * order.
     */
    public static vh.a_2 getEntries() {
        return $ENTRIES;
    }

    /**
     * Declared after the constants, so values() already returns all three here.
     */
    private final static vh.a_2 $ENTRIES = z6_2.a(values());
}
