/*
 * Contract for sending a UDP payload with its source, destination and IP version.
 */
package com.CalreZa.KLNEKit.TUN;

public interface KLTunUdpBridge {
   void writeUdp(long connectionId, String srcHost, int srcPort,
                 String dstHost, int dstPort, KLTunIpVersion ipVersion,
                 byte[] data);
}
