/*
 * Binds a target object and a float so a later invocation can call one of eight handlers, selected
 * by kind, with that float. Kinds 0 to 2 feed the fallback, load-balance and URL-test factories'
 * second-passed handlers. Kinds 3 and 4 sweep idle UDP sessions and flows, and kinds 5 to 7 expire
 * entries in the QUIC, TLS and UDP DNS servers.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLDirectUDPAdapter;
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSSUDPAdapter;
import com.CalreZa.KLNEKit.DNS.Service.KLDNSQUICServer;
import com.CalreZa.KLNEKit.DNS.Service.KLDNSTLSServer;
import com.CalreZa.KLNEKit.DNS.Service.KLDNSUDPServer;

// No-argument callback carrying an object and a float; kind selects which lambda body runs.
public final class FloatArgThunk implements ci.a_2 {
    public final int kind;
    public final Object target;
    public final float value;

    /**
     * The float is passed through unmodified, and each handler interprets it. The target must be
     * the class that the chosen kind casts to.
     */
    public FloatArgThunk(Object target, float value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return KLFallbackAdapterFactory.runSecondPassed((KLFallbackAdapterFactory) this.target, this.value);
            case 1:
                return KLLoadBalanceAdapterFactory.forwardOnSecondPassed((KLLoadBalanceAdapterFactory) this.target, this.value);
            case 2:
                return KLURLTestAdapterFactory.runSecondPassed((KLURLTestAdapterFactory) this.target, this.value);
            case 3:
                return KLDirectUDPAdapter.sweepIdleSessions((KLDirectUDPAdapter) this.target, this.value);
            case 4:
                return KLSSUDPAdapter.sweepIdleFlows((KLSSUDPAdapter) this.target, this.value);
            case 5:
                return KLDNSQUICServer.expireRequestsAt((KLDNSQUICServer) this.target, this.value);
            case 6:
                return KLDNSTLSServer.expireRequests((KLDNSTLSServer) this.target, this.value);
            // Kind 7 and any larger value reach the UDP DNS server expiry.
            default:
                return KLDNSUDPServer.expireStaleEntries((KLDNSUDPServer) this.target, this.value);
        }
    }
}
