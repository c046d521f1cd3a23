package com.CalreZa.KLNEKit.Network;

import app.util2.z6_2;
import vh.a_2;

public enum HTTPConnection {
    Close(),
    KeepAlive();

    /**
     * Built once at class load; getEntries returns that instance.
     */
    private static final a_2 ENTRIES = z6_2.a(HTTPConnection.values());

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
