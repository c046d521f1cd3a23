/*
 * Maps the C IPv4 socket address structure for JNA, in the field order FieldOrder gives. It is
 * filled from an Inet4Address, with port 0 and eight zero padding bytes.
 */
package com.CalreZa.KLNEKit.Network.Ping

import com.sun.jna.Structure
import java.net.Inet4Address

@Structure.FieldOrder("sinFamily", "sinPort", "sinAddr", "sinZero")
class KLSockAddrIn(address: Inet4Address) : Structure() {
    @JvmField
    @Suppress("unused")
    var sinFamily: Short = 2  // AF_INET
    @JvmField
    @Suppress("unused")
    var sinPort: Short = 0
    @JvmField
    @Suppress("unused")
    var sinAddr: ByteArray = address.address
    @JvmField
    @Suppress("unused")
    var sinZero: ByteArray = ByteArray(8)
}
