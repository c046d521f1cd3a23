package com.CalreZa.KLNEKit.Network;

import oh.w_2;

import java.util.Map;

public interface KLH2ConnectStreamUser {

    final class DefaultImpls {
        /**
         * Returns the shared w_2.a value whatever user is passed.
         */
        public static Map<String, Object> h2ConnectDiagnostics(KLH2ConnectStreamUser user) {
            return w_2.a;
        }
    }

    /**
     * Declares InterruptedException though the default never throws it, so callers must handle it.
     */
    Map<String, Object> h2ConnectDiagnostics() throws InterruptedException;

    void h2ConnectionDidCompleteWrites(KLH2ConnectConnection connection, int count);

    void h2ConnectionDidReceiveData(KLH2ConnectConnection connection, byte[] data);

    void h2ConnectionDidReceiveStatus(KLH2ConnectConnection connection, int status);

    void h2ConnectionStreamDidEnd(KLH2ConnectConnection connection, Exception exc, KLH2ConnectStreamDisposition disposition);
}
