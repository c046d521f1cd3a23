/*
 * JNA mirror of the BSD sockaddr_in6 layout, copying the address bytes and scope id from the given
 * IPv6 address, with port and flow info zero.
 */
package com.CalreZa.KLNEKit.Network.Ping

import com.sun.jna.Structure
import java.net.Inet6Address

@Structure.FieldOrder("sin6Len", "sin6Family", "sin6Port", "sin6FlowInfo", "sin6Addr", "sin6ScopeId")
internal class KLDarwinSockAddrIn6(address: Inet6Address) : Structure() {
    /**
     * 28 is the whole struct size: 1+1+2+4+16+4 bytes.
     */
    @JvmField var sin6Len: Byte = 28
    // AF_INET6 on Darwin
    @JvmField var sin6Family: Byte = 30
    @JvmField var sin6Port: Short = 0
    @JvmField var sin6FlowInfo: Int = 0
    @JvmField var sin6Addr: ByteArray = address.address
    @JvmField var sin6ScopeId: Int = address.scopeId
}
