/*
 * JNA callback for one UDP packet, given source and destination address and port, the payload as a
 * Pointer and a length, and flags.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface LwipUDPPacketCallback
extends Callback {
    public void invoke(String sourceAddress, int sourcePort, String destinationAddress, int destinationPort, Pointer data, int length, int flags);
}
