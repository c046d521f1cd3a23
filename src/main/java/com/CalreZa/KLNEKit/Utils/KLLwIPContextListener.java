/*
 * Java-side receiver for per-context lwIP events; its methods take the same arguments as the
 * LwipContext callback interfaces, except that packets and data arrive as byte[] instead of a
 * Pointer and a length.
 */
package com.CalreZa.KLNEKit.Utils;

public interface KLLwIPContextListener {
    /**
     * Returns an int, as LwipContextOutputCallback does, while the other four events return
     * nothing.
     */
    int lwipContextDidOutput(int contextId, byte[] packet, int flags);

    void lwipContextDidOpen(int contextId, int connectionId, int generation, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort, int flags);

    void lwipContextDidReceive(int contextId, int connectionId, int generation, byte[] data);

    void lwipContextDidWriteComplete(int contextId, int connectionId, int generation, int length);

    void lwipContextDidClose(int contextId, int connectionId, int generation, int reason);
}
