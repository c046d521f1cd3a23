/*
 * Callbacks for connect and disconnect of a KLAnyTLSSession; the disconnect callback also carries
 * an Exception.
 */
package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS;

// 内部接口：AnyTLS Session 的连接与断开回调。
public interface KLAnyTLSSessionDelegate {
    void anyTLSSessionDidConnect(KLAnyTLSSession session);
    void anyTLSSessionDidDisconnect(KLAnyTLSSession session, Exception error);
}
