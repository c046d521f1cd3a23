/*
 * Packages three captured values with an integer selector into a no-argument function that runs
 * one fixed action when invoked. The selector picks one branch; the first branch toggles a Compose
 * state value and every other branch casts the three slots and forwards them to a static routine
 * of a networking, DNS, tunnel or scripting type. Slot order varies from branch to branch, so the
 * creator must place each value in the slot its branch casts it from. Nothing is checked before
 * the casts, so a mismatch surfaces as a ClassCastException when the thunk runs, not when it is
 * built.
 */
package app.animation

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactoryPingScheduler
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLTailscaleAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSS2022AdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSSAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLSSRAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLVMessAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngine
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLDirectUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLMonoUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSS2022UDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLSSUDPAdapter
import com.CalreZa.KLNEKit.DNS.Service.KLDNSQUICServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSTLSServer
import com.CalreZa.KLNEKit.DNS.Service.KLDNSUDPServer
import com.CalreZa.KLNEKit.JavaScript.KLSJSEngine
import com.CalreZa.KLNEKit.ProxySocket.KLHTTPProxySocket
import com.CalreZa.KLNEKit.ProxySocket.KLProxySocket
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMultiplexConnection
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.Tunnel.KLTunnel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.u_2
import kotlin.jvm.internal.z_2
import snapshot.ComposeState

/**
 * Invoking is all this type does; it holds no state besides the selector and the three slots, so
 * the same instance can be run repeatedly.
 */
class DispatchThunk : () -> Any? {
    /**
     * The meaning of first, second and third depends entirely on the selector; no slot has a fixed
     * type.
     */
    val first: Any?
    val second: Any?
    val third: Any?

    constructor(first: Any?, second: Any?, third: Any?, selector: Int) {
        // The general constructor trusts the caller to pair the selector with values of the right
        // types in the right slots.
        this.selector = selector
        this.first = first
        this.second = second
        this.third = third
    }

    @Suppress("UNCHECKED_CAST")
    constructor(tl: ComposeState, callback: (Any?) -> Any?, tr: ComposeState) {
        this.selector = 0
        this.first = tl
        this.second = tr
        this.third = callback
    }

    /**
     * Declared after the constructors but assigned in both, so every instance has a selector
     * before invoke can run.
     */
    val selector: Int

    override fun invoke(): Any? {
        return when (selector) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val tl = first as ComposeState
                val callback = third as (Any?) -> Any?
                val tr = second as ComposeState
                // Only when the first state is false is the callback given the negation of the
                // second; first false with second true calls it with false, and first true does
                // nothing.
                if (!(tl.value as Boolean)) {
                    callback(!(tr.value as Boolean))
                }
                // Branch 0 always returns Unit, while the forwarding branches return whatever
                // their routine returns.
                Unit
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                KLAdapterFactoryPingScheduler.finishPing(
                    first as u_2,
                    second as z_2<*>,
                    third as KLAdapterFactoryPingScheduler
                )
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                KLAdapterFactoryPingScheduler.checkIdle(
                    first as AtomicBoolean,
                    second as KLAdapterFactoryPingScheduler,
                    third as CountDownLatch
                )
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                KLTailscaleAdapterFactory.finishUDPReadinessWait(
                    first as KLTailscaleAdapterFactory,
                    second as KLTailscaleEngine,
                    third as KLTailscaleUDPAdapter
                )
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                KLAdapterSocket.describeSocketClose(
                    first as Exception,
                    second as KLTCPBaseSocket,
                    third as KLAdapterSocket
                )
            }
            5 -> {
                @Suppress("UNCHECKED_CAST")
                KLSS2022AdapterSocket.dispatchClose(
                    first as KLSS2022AdapterSocket,
                    second as KLTCPBaseSocket,
                    third as Exception
                )
            }
            6 -> {
                @Suppress("UNCHECKED_CAST")
                KLSSAdapterSocket.closeDispatch(
                    first as KLSSAdapterSocket,
                    second as KLTCPBaseSocket,
                    third as Exception
                )
            }
            7 -> {
                @Suppress("UNCHECKED_CAST")
                KLSSRAdapterSocket.dispatchWrite(
                    first as KLSSRAdapterSocket,
                    second as ByteArray,
                    third as Int
                )
            }
            8 -> {
                @Suppress("UNCHECKED_CAST")
                KLSSRAdapterSocket.dispatchTcpSocketDidClose(
                    first as KLSSRAdapterSocket,
                    second as KLTCPBaseSocket,
                    third as Exception
                )
            }
            9 -> {
                @Suppress("UNCHECKED_CAST")
                KLVMessAdapterSocket.dispatchWrite(
                    first as KLVMessAdapterSocket,
                    second as ByteArray,
                    third as Int
                )
            }
            10 -> {
                @Suppress("UNCHECKED_CAST")
                KLDirectUDPAdapter.handleSocketClosed(
                    first as KLDirectUDPAdapter,
                    second as String,
                    third as KLUDPSocket
                )
            }
            11 -> {
                @Suppress("UNCHECKED_CAST")
                KLMonoUDPAdapter.handleReceivedData(
                    first as KLUDPSocket,
                    second as KLMonoUDPAdapter,
                    third as ByteArray
                )
            }
            12 -> {
                @Suppress("UNCHECKED_CAST")
                KLSS2022UDPAdapter.onUDPSocketClosed(
                    first as KLSS2022UDPAdapter,
                    second as KLUDPSocket,
                    third as Error
                )
            }
            13 -> {
                @Suppress("UNCHECKED_CAST")
                KLSSUDPAdapter.onUdpSocketData(
                    first as KLSSUDPAdapter,
                    second as KLUDPSocket,
                    third as ByteArray
                )
            }
            14 -> {
                @Suppress("UNCHECKED_CAST")
                KLSSUDPAdapter.runDispatchedPacket(
                    first as KLSSUDPAdapter,
                    second as () -> ByteArray?,
                    third as Int
                )
            }
            15 -> {
                @Suppress("UNCHECKED_CAST")
                KLDNSQUICServer.onSocketClosed(
                    first as KLDNSQUICServer,
                    second as KLQUICSocket,
                    third as Exception
                )
            }
            16 -> {
                @Suppress("UNCHECKED_CAST")
                KLDNSTLSServer.onSocketWrite(
                    first as KLDNSTLSServer,
                    second as KLTCPBaseSocket,
                    third as Int
                )
            }
            17 -> {
                @Suppress("UNCHECKED_CAST")
                KLDNSTLSServer.onSocketData(
                    first as KLDNSTLSServer,
                    second as KLTCPBaseSocket,
                    third as ByteArray
                )
            }
            18 -> {
                @Suppress("UNCHECKED_CAST")
                KLDNSUDPServer.onUdpSocketClosed(
                    first as KLUDPSocket,
                    second as KLDNSUDPServer,
                    third as Error
                )
            }
            19 -> {
                @Suppress("UNCHECKED_CAST")
                KLSJSEngine.fireTimerTask(
                    first as KLSJSEngine,
                    second as KLSJSEngine.Execution,
                    third as String
                )
            }
            20 -> {
                @Suppress("UNCHECKED_CAST")
                KLHTTPProxySocket.handleSocketMessage((first as KLHTTPProxySocket), (second as KLTCPBaseSocket), third as String)
            }
            21 -> {
                @Suppress("UNCHECKED_CAST")
                KLProxySocket.describeClosedSocket(first as KLTCPBaseSocket, second as Exception, third as KLProxySocket)
            }
            22 -> {
                @Suppress("UNCHECKED_CAST")
                KLMultiplexConnection.tryOpenStream(
                    first as KLMultiplexConnection,
                    second as u_2,
                    third as z_2<*>
                )
            }
            23 -> {
                @Suppress("UNCHECKED_CAST")
                KLMultiplexConnection.handleSocketWrite(
                    first as KLMultiplexConnection,
                    second as u_2,
                    third as Int
                )
            }
            24 -> {
                @Suppress("UNCHECKED_CAST")
                KLPolicyTCPSocket.forwardSocketData(
                    first as KLPolicyTCPSocket,
                    second as KLSocket,
                    third as ByteArray
                )
            }
            25 -> {
                @Suppress("UNCHECKED_CAST")
                KLPolicyUDPSocket.notifyGroupSwitched(
                    first as KLPolicyUDPSocket,
                    second as String,
                    third as String
                )
            }
            26 -> {
                @Suppress("UNCHECKED_CAST")
                KLPolicyUDPSocket.writeQueued(
                    first as KLPolicyUDPSocket,
                    second as ByteArray,
                    third as Int
                )
            }
            27 -> {
                @Suppress("UNCHECKED_CAST")
                KLTunnel.recordSelectedAdapterNameTask(
                    first as KLTunnel,
                    second as KLAdapterSocket,
                    third as KLAdapterFactory
                )
            }
            28 -> {
                @Suppress("UNCHECKED_CAST")
                KLTunnel.disconnectLogMessage(
                    first as KLTunnel,
                    second as KLSocket,
                    third as String
                )
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                KLTunnel.drainSocketCleanupTask(
                    first as KLTunnel,
                    second as KLSocket,
                    third as z_2<*>
                )
            }
        }
    }
}
