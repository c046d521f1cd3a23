/*
 * JNA binding for the libc socket calls used by the native ICMP socket. INSTANCE loads the C
 * library lazily, so any load failure surfaces on first access.
 */
package com.CalreZa.KLNEKit.Network.Ping

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Structure

interface KLUnixSocketLibrary : Library {
    fun socket(domain: Int, type: Int, protocol: Int): Int
    fun setsockopt(fd: Int, level: Int, optname: Int, value: KLTimeVal, optlen: Int): Int
    fun sendto(fd: Int, packet: ByteArray, len: Int, flags: Int, addr: Structure, addrlen: Int): Int
    fun recv(fd: Int, buffer: ByteArray, len: Int, flags: Int): Int
    fun close(fd: Int): Int
    /**
     * This must run immediately after the failing call, before another native call changes errno.
     */
    fun lastError(): Int = Native.getLastError()

    companion object {
        val INSTANCE: KLUnixSocketLibrary by lazy { Native.load("c", KLUnixSocketLibrary::class.java) }
        // The ICMP socket compares errno against these values to detect permission failures.
        const val EPERM = 1
        const val EACCES = 13
    }
}
