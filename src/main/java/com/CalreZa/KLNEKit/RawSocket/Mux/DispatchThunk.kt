/*
 * Packages a receiver, an opcode and an argument as a zero-argument function so a callback can run
 * later. Invoke casts both values to the chosen handler's parameter types and forwards them to a
 * static handler.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import kotlin.jvm.internal.x_2

// Runs one of several deferred callbacks, chosen by opcode.
class DispatchThunk(
    @JvmField val receiver: Any?,
    @JvmField val opcode: Int,
    @JvmField val argument: Any?,
) : () -> Any? {
    override fun invoke(): Any? {
        // Opcodes outside 0 to 3 all fall through to the parse continuation. A receiver or
        // argument of the wrong type throws ClassCastException only when the thunk is invoked, not
        // when it is built.
        return when (opcode) {
            0 -> KLMultiplexConnection.consumePendingAction(
                receiver as KLMultiplexConnection,
                argument as KLMultiplexConnection.PendingAction,
            )
            1 -> KLConnectionPoolManager.handleNetworkPathChanged(
                receiver as x_2,
                argument as x_2,
            )
            2 -> KLMultiplexConnection.notifyStreamWritten(
                receiver as KLMuxStream,
                argument as Int?,
            )
            3 -> KLMultiplexConnection.deliverData(
                receiver as KLMuxStream,
                argument as ByteArray,
            )
            else -> KLMultiplexConnection.runParseContinuation(
                receiver as KLMultiplexConnection,
                argument as KLTCPBaseSocket,
            )
        }
    }
}
