/*
 * Defers a call that needs one object and one long: invoke() picks an entry point by kind, casts
 * the stored target to the type that entry point takes, and passes the value alongside it. The
 * same class serves twelve entry points across AnyTLS streams, factory schedulers, sockets, the
 * TUN manager and utility lookups, so whoever builds it must pair each kind with a target of the
 * matching type.
 */
package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS;

import ci.a_2;
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactoryPingScheduler;
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLURLTestAdapterFactory;
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleTCPSocket;
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSS2022UDPAdapter;
import com.CalreZa.KLNEKit.Network.KLGRPCSocket;
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMultiplexConnection;
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket;
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket;
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager;
import com.CalreZa.KLNEKit.Utils.KLEgressIPDetector;
import com.CalreZa.KLNEKit.Utils.KLLocalProcessLookup;

import java.util.List;

// 内部小类：携带目标对象与 long 值的函数适配器；kind 决定目标的类型与调用的入口。
public final class TargetValueTask implements a_2 {
    public final int kind;
    public final long value;
    public final Object target;

    /**
     * Both constructors store identical fields and differ only in argument order; unlike
     * HostPortTask, the order does not choose the kind, which is always passed explicitly.
     */
    public TargetValueTask(long value, Object target, int kind) {
        this.kind = kind;
        this.value = value;
        this.target = target;
    }

    public TargetValueTask(Object target, long value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public Object invoke() {
        // A target whose runtime type does not match its kind fails the cast with
        // ClassCastException before the entry point runs; for kind 9 the target must be a byte
        // array.
        switch (kind) {
            case 0:
                return KLAnyTLSStream.runLengthOverflow((KLAnyTLSStream) target, value);
            case 1:
                return KLAdapterFactoryPingScheduler.networkSettledAt((KLAdapterFactoryPingScheduler) target, value);
            case 2:
                return KLURLTestAdapterFactory.expireWindowAt((KLURLTestAdapterFactory) target, value);
            case 3:
                return KLTailscaleTCPSocket.releaseInboundPacket((KLTailscaleTCPSocket) target, value);
            case 4:
                return KLSS2022UDPAdapter.expireIdleClientKeys((KLSS2022UDPAdapter) target, value);
            case 5:
                return KLGRPCSocket.runScheduledFlush((KLGRPCSocket) target, value);
            case 6:
                return KLMultiplexConnection.isGenerationActive((KLMultiplexConnection) target, value);
            case 7:
                return KLPolicyTCPSocket.releaseIdleAt((KLPolicyTCPSocket) target, value);
            case 8:
                // Kinds 8 and 10 and the default branch pass the value first, matching those entry
                // points' parameter order.
                return KLPolicyUDPSocket.checkAcquireTimeout(value, (KLPolicyUDPSocket) target);
            case 9:
                return KLTUNManager.receiveEnqueuedPacket((byte[]) target, value);
            case 10:
                return KLEgressIPDetector.settleIfCurrent(value, (KLEgressIPDetector) target);
            // Any kind outside 0 to 10 lands here, so the target is then cast to a List.
            default:
                return KLLocalProcessLookup.slowWalkMessage(value, (List) target);
        }
    }
}
