/*
 * Lists SSH failure categories, from a missing runtime through connection, authentication, host
 * key and channel faults, with Unknown as the catch-all.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum KLSSHErrorCode {
    RuntimeUnavailable,
    ConnectionFailed,
    AuthenticationFailed,
    HostKeyVerificationFailed,
    ChannelOpenFailed,
    ChannelIOFailed,
    Unknown;

    /**
     * Built once from values(), so getEntries returns the same list on every call.
     */
    private static final EnumEntries<KLSSHErrorCode> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KLSSHErrorCode> getEntries() {
        return $ENTRIES;
    }
}
