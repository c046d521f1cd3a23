/*
 * Callbacks an owner receives about an HTTP/2 CONNECT connection: ready, closed, going away, or
 * negotiating HTTP/1. The HTTP/1 callback also hands over the TCP socket and a list of stream
 * users.
 */
package com.CalreZa.KLNEKit.Network;

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket;

import java.util.List;

public interface KLH2ConnectConnectionOwner {
    void h2ConnectionDidBecomeReady(KLH2ConnectConnection connection);

    void h2ConnectionDidClose(KLH2ConnectConnection connection, Exception exc);

    void h2ConnectionDidNegotiateHTTP1(KLH2ConnectConnection connection, KLTCPBaseSocket socket, List<? extends KLH2ConnectStreamUser> list);

    void h2ConnectionIsGoingAway(KLH2ConnectConnection connection);
}
