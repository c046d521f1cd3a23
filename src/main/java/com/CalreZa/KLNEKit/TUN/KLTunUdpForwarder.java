/*
 * Contract for forwarding a raw packet given its UDP metadata and resolved destination.
 */
package com.CalreZa.KLNEKit.TUN;

public interface KLTunUdpForwarder {
   void forward(byte[] packet, KLTunUdpMetadata udp, KLTunResolvedDestination destination);
}
