/*
 * Datagram stream between from and to endpoints: attach a delegate, call start, send with
 * writeDatagram and its boolean result, stop with forceDisconnect.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

public interface KLStreamUDPStreamSocket {
    String getToHost();

    int getToPort();

    String getFromHost();

    int getFromPort();

    KLStreamUDPStreamDelegate getDelegate();

    void setDelegate(KLStreamUDPStreamDelegate delegate);

    void start();

    boolean writeDatagram(byte[] data, int length);

    void forceDisconnect();
}
