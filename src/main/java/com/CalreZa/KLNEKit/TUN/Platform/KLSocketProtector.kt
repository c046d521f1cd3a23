/*
 * Defines the hooks that mark TCP, UDP or raw-descriptor sockets as protected, each returning
 * whether it worked. The overloads that take a remote address by default ignore it, and the
 * raw-descriptor form by default reports success.
 */
package com.CalreZa.KLNEKit.TUN.Platform

import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket

interface KLSocketProtector {
    fun protectTcp(socket: Socket): Boolean
    fun protectUdp(socket: DatagramSocket): Boolean
    fun protectRawFd(fd: Int): Boolean = true

    fun protectTcp(socket: Socket, remoteAddress: InetAddress): Boolean = protectTcp(socket)

    fun protectUdp(socket: DatagramSocket, remoteAddress: InetAddress): Boolean = protectUdp(socket)

    fun protectRawFd(fd: Int, remoteAddress: InetAddress): Boolean = protectRawFd(fd)
}
