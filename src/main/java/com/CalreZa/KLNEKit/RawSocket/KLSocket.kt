/*
 * Abstract base for sockets that report events to an optional delegate. Subclasses supply
 * disconnecting, reading and tagged writes. Status starts as Invalid, and isDisconnected returns
 * false unless overridden.
 */
package com.CalreZa.KLNEKit.RawSocket

import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket

 abstract class KLSocket {

     var delegate: KLSocketDelegate? = null

     open var session: KLConnectSession? = null

     var socket: KLTCPBaseSocket? = null

     open var name: String? = null

     open var status: KLSocketStatus = KLSocketStatus.Invalid

    open fun isDisconnected(): Boolean = false

    abstract fun disconnect()

    abstract fun readData()

    abstract fun write(data: ByteArray, tag: Int?)
}
