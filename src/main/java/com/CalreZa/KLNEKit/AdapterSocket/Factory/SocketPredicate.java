/*
 * Tests each socket passed in against a captured socket, using the comparison from the fallback,
 * load-balance or URL-test factory. The answer is returned boxed as a Boolean to fit the generic
 * callback interface.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

import com.CalreZa.KLNEKit.RawSocket.KLSocket;

// Predicate comparing a socket against the captured one; kind selects the factory's check.
public final class SocketPredicate implements ci.c_2 {
    public final int kind;
    public final KLSocket socket;

    public SocketPredicate(KLSocket socket, int kind) {
        this.kind = kind;
        this.socket = socket;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean isSameSocket;
        // Kinds 0 and 1 select the fallback and load-balance checks. Any other value uses the
        // URL-test check.
        switch (this.kind) {
            case 0:
                isSameSocket = KLFallbackAdapterFactory.isSameSocket(this.socket, (KLSocket) obj);
                break;
            case 1:
                isSameSocket = KLLoadBalanceAdapterFactory.isSameSocket(this.socket, (KLSocket) obj);
                break;
            default:
                isSameSocket = KLURLTestAdapterFactory.isSameSocket(this.socket, (KLSocket) obj);
                break;
        }
        // Boolean.valueOf returns the cached TRUE or FALSE, so no new object is created per call.
        return Boolean.valueOf(isSameSocket);
    }
}
