/*
 * Packs a call into a zero-argument function: three untyped slots plus an integer variant, which
 * invoke uses to cast the slots and forward them to one static step on KLMonoH2Carrier,
 * KLH2ConnectConnection, KLH2ConnectSocket, KLMonoHTTPSocket, KLMonoUDPHTTPSession or
 * KLXHTTPH3Transport. Whoever builds it must put in each slot the type its variant expects, since
 * nothing is checked until invoke runs.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.u_2

/**
 * The slot types are fixed only by variant. A mismatched value makes the cast in invoke fail at
 * call time, and so does a null in a slot cast to a non-null type.
 */
class DeferredCallback(
    val receiver: Any?,
    val argument: Any?,
    val extra: Any?,
    val variant: Int
): () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // The result is whatever the chosen step returns. Slot order differs by variant: for 1 and
        // 4 the receiver is the connection and the argument the stream user, while for 2, 3, 7 and
        // 8 the receiver is the TCP socket and the argument the connection or socket.
        return when(variant){
            0 -> {
                KLMonoH2Carrier.LinkUser.finishLink(
                    receiver as KLMonoH2Carrier, argument as KLMonoH2Carrier.LinkUser, extra as Exception?
                )
            }
            1 ->{
                KLH2ConnectConnection.writeDataStep(
                    receiver as KLH2ConnectConnection, argument as KLH2ConnectStreamUser, extra as ByteArray
                )
            }
            2 ->{
                KLH2ConnectConnection.tcpSocketDidReadStep(
                    receiver as KLTCPBaseSocket, argument as KLH2ConnectConnection, extra as ByteArray
                )
            }
            3 ->{
                KLH2ConnectConnection.tcpSocketDidCloseStep(
                    receiver as KLTCPBaseSocket, argument as KLH2ConnectConnection, extra as Exception?
                )
            }
            4 ->{
                KLH2ConnectConnection.attachUserStep(
                    receiver as KLH2ConnectConnection,
                    argument as KLH2ConnectStreamUser,
                    extra as String
                )
            }
            5 ->{
                KLH2ConnectSocket.runDiagnostics(
                    receiver as HashMap<String?, KLH2ConnectSocket?>,
                    argument as KLH2ConnectSocket,
                    extra as CountDownLatch
                )
            }
            // Variants 6 and 11 carry a nullable Int in extra, so null is a valid third slot here.
            6 ->{
                KLH2ConnectSocket.runWrite(
                    receiver as KLH2ConnectSocket,
                    argument as ByteArray,
                    extra as Int?
                )
            }
            7 ->{
                KLH2ConnectSocket.runTcpDidClose(
                    receiver as KLTCPBaseSocket,
                    argument as KLH2ConnectSocket,
                    extra as Exception?
                )
            }
            8 ->{
                KLH2ConnectSocket.runTcpDidRead(
                    receiver as KLTCPBaseSocket,
                    argument as KLH2ConnectSocket,
                    extra as ByteArray
                )
            }
            9 ->{
                KLH2ConnectSocket.runReceiveData(
                    receiver as KLH2ConnectConnection,
                    argument as KLH2ConnectSocket,
                    extra as ByteArray
                )
            }
            10 ->{
                KLMonoH2Carrier.linkDidClose(
                    receiver as KLMonoH2Carrier,
                    argument as KLXHTTPH2Link,
                    extra as Exception?
                )
            }
            11 ->{
                KLMonoHTTPSocket.runWrite(
                    receiver as KLMonoHTTPSocket,
                    argument as ByteArray,
                    extra as Int?
                )
            }
            12 ->{
                KLMonoUDPHTTPSession.runTcpDidRead(
                    receiver as KLMonoUDPHTTPSession,
                    argument as KLTCPBaseSocket,
                    extra as ByteArray
                )
            }
            13 ->{
                KLMonoUDPHTTPSession.runTcpDidClose(
                    receiver as KLMonoUDPHTTPSession,
                    argument as KLTCPBaseSocket,
                    extra as Exception?
                )
            }
            else ->{
                // Every variant outside 0 to 13, negatives included, lands here.
                KLXHTTPH3Transport.onBothConnectionsReady(
                    receiver as KLXHTTPH3Transport, argument as u_2, extra as u_2
                )
            }
        }

    }
}
