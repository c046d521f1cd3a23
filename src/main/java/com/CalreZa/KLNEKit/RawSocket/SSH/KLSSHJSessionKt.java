/*
 * Holds a private constant of 30000 milliseconds, thirty seconds, for the upstream connect
 * timeout.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH;

public final class KLSSHJSessionKt {
    private static final int UPSTREAM_CONNECT_TIMEOUT_MILLIS = 30000;
}
