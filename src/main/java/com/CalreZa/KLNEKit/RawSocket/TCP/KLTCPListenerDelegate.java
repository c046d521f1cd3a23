/*
 * Gets each socket a KLTCPListener accepts, and the Exception given when that listener closes.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP;

public interface KLTCPListenerDelegate {
    void tcpListenerDidAcceptNewSocket(KLTCPListener listener, KLTCPSocket socket);

    void tcpListenerDidClose(KLTCPListener listener, Exception error);
}
