/*
 * Callbacks a UDP socket reports to its user for received data, finished sends and closing;
 * implementing the send callback is optional because it defaults to doing nothing.
 */
package com.CalreZa.KLNEKit.RawSocket.UDP

import datagram.ReceivedDatagram

interface KLUDPSocketDelegate {
    fun udpSocketDidReceiveData(socket: KLUDPSocket, data: ByteArray?, datagram: ReceivedDatagram)
    fun udpSocketDidSendData(socket: KLUDPSocket, data: ByteArray?, tag: Int?) {}
    fun udpSocketDidClose(socket: KLUDPSocket, error: Error?)
}
