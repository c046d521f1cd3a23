/*
 * The callback surface through which a KLMonoUDPHTTPSession reports received datagrams, its own
 * end with an error value, and closed flows.
 */
package com.CalreZa.KLNEKit.Network;

public interface KLMonoUDPHTTPSessionDelegate {

    void monoUDPSessionDidReceiveDatagram(KLMonoUDPHTTPSession session, byte[] data, String host, int port, long openedAtMs);

    void monoUDPSessionDidEnd(KLMonoUDPHTTPSession session, Exception error);

    void monoUDPSessionDidCloseFlow(KLMonoUDPHTTPSession session, long openedAtMs, int reason);
}
