package com.CalreZa.KLNEKit.Network;

import app.util2.z6_2;
import vh.a_2;

/**
 * Unknown and Empty come first, so Chunked has ordinal 2.
 */
public enum HTTPTransferCoding {
    Unknown(),
    Empty(),
    Chunked(),
    Compress(),
    Deflate(),
    GZIP();

    private static final a_2 ENTRIES = z6_2.a(HTTPTransferCoding.values());

    public static a_2 getEntries() {
        return ENTRIES;
    }
}
