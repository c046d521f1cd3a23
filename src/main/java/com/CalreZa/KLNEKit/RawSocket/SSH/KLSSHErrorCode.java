package com.CalreZa.KLNEKit.RawSocket.SSH;

import app.util2.z6_2;
import vh.a_2;

public enum KLSSHErrorCode {
    RuntimeUnavailable,
    ConnectionFailed,
    AuthenticationFailed,
    HostKeyVerificationFailed,
    ChannelOpenFailed,
    ChannelIOFailed,
    Unknown;

    /**
     * Built once from values(), so getEntries returns the same instance on every call.
     */
    private static final a_2 $ENTRIES = z6_2.a(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
