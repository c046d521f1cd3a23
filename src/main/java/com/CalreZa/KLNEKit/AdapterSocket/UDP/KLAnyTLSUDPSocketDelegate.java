/*
 * Callback contract through which a KLAnyTLSUDPSocket reports to its owner each read payload, each
 * written tag, a list of failed tags, and its disconnection.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

import java.util.List;

public interface KLAnyTLSUDPSocketDelegate {
    void anyTLSUDPSocketDidRead(KLAnyTLSUDPSocket socket, byte[] data);
    void anyTLSUDPSocketDidWriteTag(KLAnyTLSUDPSocket socket, int tag);
    void anyTLSUDPSocketDidFailTags(KLAnyTLSUDPSocket socket, List<Integer> tags);
    void anyTLSUDPSocketDidDisconnect(KLAnyTLSUDPSocket socket);
}
