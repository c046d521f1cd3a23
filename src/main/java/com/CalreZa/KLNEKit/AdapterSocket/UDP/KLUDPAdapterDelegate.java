/*
 * Receives a KLBaseUDPAdapter's results: sent tags, unsent tags, and datagrams with both
 * endpoints; unsent tags are ignored unless an implementer overrides didNotSendUDPTag.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP;

public interface KLUDPAdapterDelegate {
    void didSendUDPTag(int tag);

    default void didNotSendUDPTag(int tag) {
    }

    void didReceive(byte[] data, String srcHost, int srcPort, String dstHost, int dstPort, KLBaseUDPAdapter adapter);

    final class DefaultImpls {
        public static void didNotSendUDPTag(com.CalreZa.KLNEKit.AdapterSocket.UDP.KLUDPAdapterDelegate $this, int tag) {

        }
    }
}
