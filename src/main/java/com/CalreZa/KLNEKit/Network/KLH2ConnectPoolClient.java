/*
 * A stream user that gives the pool an authority. The pool answers with an assigned connection
 * (flagged if reused), a failure, a handed-over HTTP/1 socket, or a direction to dial HTTP/1.
 */
package com.CalreZa.KLNEKit.Network;

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket;

public interface KLH2ConnectPoolClient extends KLH2ConnectStreamUser {

    String getAuthority();

    void poolDidAssignConnection(KLH2ConnectConnection connection, boolean reused);

    void poolDidFail(Exception exc);

    void poolDidHandOverHTTP1Socket(KLTCPBaseSocket socket);

    void poolDirectsHTTP1Dial();
}
