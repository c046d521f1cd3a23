package com.CalreZa.KLNEKit.Network;

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket;

import java.util.Map;

public interface KLH2ConnectPoolClient extends KLH2ConnectStreamUser {

    /**
     * Forwards to the stream-user default, so pool clients get identical diagnostics unless they
     * override. reused is passed separately on assignment.
     */
    final class DefaultImpls {
        public static Map<String, Object> h2ConnectDiagnostics(KLH2ConnectPoolClient client) {
            return KLH2ConnectStreamUser.DefaultImpls.h2ConnectDiagnostics(client);
        }
    }

    String getAuthority();

    void poolDidAssignConnection(KLH2ConnectConnection connection, boolean reused);

    void poolDidFail(Exception exc);

    void poolDidHandOverHTTP1Socket(KLTCPBaseSocket socket);

    void poolDirectsHTTP1Dial();
}
