/*
 * Callbacks for a KLAnyTLSStream: write completion, received data as a byte array, connect, and
 * disconnect with an Exception.
 */
package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS;

// 内部接口：AnyTLS Stream 的连接、断开、读写回调。
public interface KLAnyTLSStreamDelegate {
    void anyTLSStreamDidWrite(KLAnyTLSStream stream);
    void anyTLSStreamDidRead(KLAnyTLSStream stream, byte[] data);
    void anyTLSStreamDidConnect(KLAnyTLSStream stream);
    void anyTLSStreamDidDisconnect(KLAnyTLSStream stream,Exception error);
}
