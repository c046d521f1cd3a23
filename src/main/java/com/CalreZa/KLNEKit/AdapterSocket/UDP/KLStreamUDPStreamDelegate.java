/*
 * Callbacks a KLStreamUDPStreamSocket gives its delegate: once it is ready, for each received
 * datagram, and on close with an Exception argument.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

public interface KLStreamUDPStreamDelegate {
    void streamDidBecomeReady(KLStreamUDPStreamSocket stream);

    void streamDidReceiveDatagram(KLStreamUDPStreamSocket stream, byte[] data);

    void streamDidClose(KLStreamUDPStreamSocket stream, Exception error);
}
