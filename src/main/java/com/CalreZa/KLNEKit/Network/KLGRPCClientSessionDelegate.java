/*
 * Receives a gRPC client session's events: becoming ready, closing with an exception, and each
 * payload received.
 */
package com.CalreZa.KLNEKit.Network;

public interface KLGRPCClientSessionDelegate {
    void grpcSessionDidBecomeReady(KLGRPCClientSession session);

    void grpcSessionDidClose(KLGRPCClientSession session, Exception exc);

    void grpcSessionDidReceivePayload(KLGRPCClientSession session, byte[] payload);
}
