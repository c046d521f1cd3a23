/*
 * One Function0 class stands for thirty no-argument static calls. They cover address-family
 * health, policy HTTP requests, the system network, URL sessions, web sockets, the HTTP/1 XHTTP
 * transport, ICMP ping, the ping manager, a Unix socket library, SOCKS5 proxying, the connection
 * pool manager and SSH idle timeouts. Nothing is stored except the selector, so instances with the
 * same selector behave alike.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.jvm.functions.Function0;
import com.CalreZa.KLNEKit.Network.Ping.KLNativeICMPPingProvider;
import com.CalreZa.KLNEKit.Network.Ping.KLPingManager;
import com.CalreZa.KLNEKit.Network.Ping.KLUnixSocketLibrary;
import com.CalreZa.KLNEKit.ProxySocket.KLSocks5ProxySocket;
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager;
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHIdleTimeoutMonitor;

public final class NetworkStaticCallable implements Function0 {
    public final int selector;

    // selector picks which non-capturing lambda body invoke() runs.
    public NetworkStaticCallable(int selector) {
        this.selector = selector;
    }

    @Override
    public Object invoke() {
        switch (selector) {
            // Selectors 0 to 4 go to KLAddressFamilyHealth; 5 to 9 each go to a different class in
            // this package.
            case 0: return KLAddressFamilyHealth.s();
            case 1: return KLAddressFamilyHealth.h();
            case 2: return KLAddressFamilyHealth.m();
            case 3: return KLAddressFamilyHealth.r();
            case 4: return KLAddressFamilyHealth.o();
            case 5: return KLPolicyHTTPRequest.a();
            case 6: return KLSystemNetwork.a();
            case 7: return KLURLSessionKt.b();
            case 8: return KLWebSocket.c();
            case 9: return KLXHTTPH1Transport.a();
            // Selectors 10 to 17 cover ping: three native ICMP provider calls, then five
            // KLPingManager calls.
            case 10: return KLNativeICMPPingProvider.a();
            case 11: return KLNativeICMPPingProvider.b();
            case 12: return KLNativeICMPPingProvider.c();
            case 13: return KLPingManager.g();
            case 14: return KLPingManager.d();
            case 15: return KLPingManager.c();
            case 16: return KLPingManager.f();
            case 17: return KLPingManager.b();
            case 18: return KLUnixSocketLibrary.Companion.a();
            case 19: return KLSocks5ProxySocket.d();
            // Selectors 20 to 27 all go to KLConnectionPoolManager.
            case 20: return KLConnectionPoolManager.i();
            case 21: return KLConnectionPoolManager.q();
            case 22: return KLConnectionPoolManager.s();
            case 23: return KLConnectionPoolManager.m();
            case 24: return KLConnectionPoolManager.b();
            case 25: return KLConnectionPoolManager.e();
            case 26: return KLConnectionPoolManager.h();
            case 27: return KLConnectionPoolManager.p();
            case 28: return KLSSHIdleTimeoutMonitor.a();
            // Selector 29 lands here, and so does any value above 28 or below 0.
            default: return KLSSHIdleTimeoutMonitor.b();
        }
    }
}
