/*
 * JNA mirror of the BSD sockaddr_in layout for an IPv4 address, with the port left at zero.
 */
package com.CalreZa.KLNEKit.Network.Ping

import com.sun.jna.Structure
import java.net.Inet4Address

@Structure.FieldOrder("sinLen", "sinFamily", "sinPort", "sinAddr", "sinZero")
internal class KLDarwinSockAddrIn(address: Inet4Address) : Structure() {
    /**
     * 16 is the whole struct size: 1+1+2+4+8 bytes.
     */
    @JvmField var sinLen: Byte = 16
    // AF_INET on Darwin
    @JvmField var sinFamily: Byte = 2
    @JvmField var sinPort: Short = 0
    @JvmField var sinAddr: ByteArray = address.address
    @JvmField var sinZero: ByteArray = ByteArray(8)
}
