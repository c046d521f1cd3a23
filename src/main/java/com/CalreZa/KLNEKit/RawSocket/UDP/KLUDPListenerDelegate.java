/*
 * Receives each datagram's bytes and ReceivedDatagram from a KLUDPListener, and the Error given
 * when it closes.
 */
package com.CalreZa.KLNEKit.RawSocket.UDP;

import datagram.ReceivedDatagram;

public interface KLUDPListenerDelegate {
    void udpListenerDidClose(KLUDPListener listener, Error error);

    void udpListenerDidReceiveData(KLUDPListener listener, byte[] data, ReceivedDatagram endpoint);
}
