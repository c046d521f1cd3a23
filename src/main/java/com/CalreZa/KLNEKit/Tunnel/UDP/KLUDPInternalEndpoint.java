/*
 * Single-method receiver for UDP data, given the payload bytes, a host and port, and the
 * KLBaseUDPAdapter involved.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP;

import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter;

public interface KLUDPInternalEndpoint {
    void internalEndpointDidReceive(byte[] data, String host, int port, KLBaseUDPAdapter adapter);
}
