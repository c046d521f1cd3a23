/*
 * Receives one stream's events from an HTTP/2 CONNECT connection: a status code, data, completed
 * write counts, and the stream's end with an exception and a disposition.
 */
package com.CalreZa.KLNEKit.Network;

import java.util.Collections;

import java.util.Map;

public interface KLH2ConnectStreamUser {


    /**
     * By default this returns an immutable empty map, so an override is needed only to report
     * diagnostics. The declared InterruptedException lets an override block.
     */
    default Map<String, Object> h2ConnectDiagnostics() throws InterruptedException {
        return Collections.emptyMap();
    }

    void h2ConnectionDidCompleteWrites(KLH2ConnectConnection connection, int count);

    void h2ConnectionDidReceiveData(KLH2ConnectConnection connection, byte[] data);

    void h2ConnectionDidReceiveStatus(KLH2ConnectConnection connection, int status);

    void h2ConnectionStreamDidEnd(KLH2ConnectConnection connection, Exception exc, KLH2ConnectStreamDisposition disposition);
}
