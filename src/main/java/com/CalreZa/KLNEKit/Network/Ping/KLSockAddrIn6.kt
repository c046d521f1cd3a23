/*
 * Maps the C IPv6 socket address structure for JNA, in FieldOrder's order. It is filled from an
 * Inet6Address's sixteen address bytes and its scope id, with port and flow information left at
 * zero.
 */
package com.CalreZa.KLNEKit.Network.Ping

import com.sun.jna.Structure
import java.net.Inet6Address

@Structure.FieldOrder("sin6Family", "sin6Port", "sin6FlowInfo", "sin6Addr", "sin6ScopeId")
class KLSockAddrIn6(address: Inet6Address) : Structure() {
    @JvmField
    @Suppress("unused")
    var sin6Family: Short = 10  // AF_INET6 on Linux
    @JvmField
    @Suppress("unused")
    var sin6Port: Short = 0
    @JvmField
    @Suppress("unused")
    var sin6FlowInfo: Int = 0
    @JvmField
    @Suppress("unused")
    var sin6Addr: ByteArray = address.address
    @JvmField
    @Suppress("unused")
    var sin6ScopeId: Int = address.scopeId
}
