/*
 * Captures two objects and a long so a one-argument completion can later be routed to one of nine
 * handlers by kind. The handlers cover probing by fallback and load-balance groups, QUIC stream
 * registration, and attaching adapters or relays to policy TCP and UDP sockets. They also cover
 * TUN packet handling that sends local DNS responses or inputs TCP packets.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory;

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket;
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter;
import com.CalreZa.KLNEKit.Network.KLConnectSession;
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLKwikQUICSocket;
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket;
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket;
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager;
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv4Packet;
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6Packet;
import com.CalreZa.KLNEKit.TUN.Packet.KLUDPDatagram;
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPBackend;

import java.util.Map;
import java.util.concurrent.Semaphore;

// One-argument callback carrying two objects and a long; kind selects which lambda body runs.
public final class ReassemblyTimeoutCallback implements ci.c_2 {
    public final int kind;
    public final Object target;
    public final Object extra;
    public final long value;

    /**
     * Both constructors store the same four fields and differ only in argument order, so call
     * sites using either ordering build an equivalent object.
     */
    public ReassemblyTimeoutCallback(Object target, long value, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    public ReassemblyTimeoutCallback(Object target, Object extra, long value, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.value = value;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kinds 0 to 3 and 5 pass target, value, extra and then the argument. Kind 4 passes value
        // before target, and kinds 6 to 8 pass target, extra, value and then the argument.
        switch (this.kind) {
            case 0:
                return KLFallbackAdapterFactory.openTestProbe((KLFallbackAdapterFactory) this.target, this.value, (KLConnectSession) this.extra, (KLAdapterSocket) obj);
            case 1:
                return KLLoadBalanceAdapterFactory.forwardTestFactoriesWithURL((KLLoadBalanceAdapterFactory) this.target, this.value, (KLConnectSession) this.extra, (KLAdapterSocket) obj);
            case 2:
                // In this case extra and the argument are cast to im.l_2 and zl.g_2, while target
                // must be the QUIC socket.
                return KLKwikQUICSocket.handleStreamRegistration((KLKwikQUICSocket) this.target, this.value, (im.l_2) this.extra, (zl.g_2) obj);
            case 3:
                return KLPolicyTCPSocket.attachAdapterSocket((KLPolicyTCPSocket) this.target, this.value, (KLAdapterFactory) this.extra, (KLAdapterSocket) obj);
            case 4:
                return KLPolicyUDPSocket.adoptRelayHostQueued(this.value, (KLPolicyUDPSocket) this.target, (String) this.extra, (String) obj);
            case 5:
                return KLPolicyUDPSocket.adoptRelayQueued((KLPolicyUDPSocket) this.target, this.value, (Map) this.extra, (KLBaseUDPAdapter) obj);
            case 6:
                // For kinds 6 to 8 the argument is a byte array. The IPv4 and IPv6 cases differ
                // only in the packet type cast from target.
                return KLTUNManager.sendIPv4LocalDnsResponse((KLIPv4Packet) this.target, (KLUDPDatagram) this.extra, this.value, (byte[]) obj);
            case 7:
                return KLTUNManager.inputTcpPacket((KLTUNTCPBackend) this.target, (Semaphore) this.extra, this.value, (byte[]) obj);
            // Any kind above 7 reaches the IPv6 response. An unexpected kind therefore fails the
            // cast unless target happens to be an IPv6 packet.
            default:
                return KLTUNManager.sendIPv6LocalDnsResponse((KLIPv6Packet) this.target, (KLUDPDatagram) this.extra, this.value, (byte[]) obj);
        }
    }
}
