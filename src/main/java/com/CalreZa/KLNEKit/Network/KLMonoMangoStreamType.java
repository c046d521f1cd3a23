package com.CalreZa.KLNEKit.Network;

import app.util2.z6_2;
import vh.a_2;

public enum KLMonoMangoStreamType {
    TCPRequest(0),
    TCPResponse(1),
    UDPRequest(2),
    UDPResponse(3);

    private static final a_2 ENTRIES = z6_2.a(values());
    private final int byte_;

    /**
     * Even values are requests and odd values responses.
     */
    KLMonoMangoStreamType(int byte_) {
        this.byte_ = byte_;
    }

    public static a_2 getEntries() {
        return ENTRIES;
    }

    public final int getByte() {
        return this.byte_;
    }
}
