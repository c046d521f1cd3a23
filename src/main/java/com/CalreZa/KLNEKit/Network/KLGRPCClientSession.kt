package com.CalreZa.KLNEKit.Network;

/**
 * Incoming bytes go in via receiveBytes; outgoing bytes come out via drainSendBuffer.
 */
public interface KLGRPCClientSession {

    void close();

    byte[] drainSendBuffer();

    void forceClose();

    KLGRPCClientSessionDelegate getDelegate();

    void receiveBytes(byte[] data);

    void setDelegate(KLGRPCClientSessionDelegate delegate);

    boolean start(String str);

    boolean writeData(byte[] data);
}
