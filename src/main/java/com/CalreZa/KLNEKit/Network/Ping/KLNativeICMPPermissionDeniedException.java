/*
 * Unchecked exception for a denied native ICMP raw socket, keeping the errno both in its message
 * and behind its getter.
 */
package com.CalreZa.KLNEKit.Network.Ping;

public final class KLNativeICMPPermissionDeniedException extends IllegalStateException {
    private final int errno;

    public KLNativeICMPPermissionDeniedException(int errno) {
        super("native ICMP raw socket permission denied: errno=" + errno);
        this.errno = errno;
    }

    public final int getErrno$KLNEKit_Kotlin() {
        return this.errno;
    }
}
