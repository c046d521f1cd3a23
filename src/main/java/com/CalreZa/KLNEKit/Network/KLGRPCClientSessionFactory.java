/*
 * Creates a gRPC client session from a string and a secure flag.
 */
package com.CalreZa.KLNEKit.Network;

public interface KLGRPCClientSessionFactory {
    KLGRPCClientSession create(String str, boolean secure);
}
