/*
 * Contract for writing to and closing a TUN TCP connection, by id and sequence.
 */
package com.CalreZa.KLNEKit.TUN;

public interface KLTunTcpBridge {
   boolean writeTcp(long connectionId, long sequence, byte[] payload, Integer controlCode);

   boolean closeTcp(long connectionId, long sequence);
}
