package com.CalreZa.KLNEKit.Network;

import app.util2.z6_2;
import vh.a_2;

/**
 * Unknown and Empty come first, so AES128GCM has ordinal 2.
 */
public enum HTTPContentCoding {
    Unknown(),
    Empty(),
    AES128GCM(),
    BR(),
    Compress(),
    Deflate(),
    Exi(),
    GZIP(),
    ZSTD();

    private static final a_2 ENTRIES = z6_2.a(HTTPContentCoding.values());

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
