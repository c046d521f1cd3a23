/*
 * JNA callback announcing a TCP connection in a context, with its connection id, generation,
 * source and destination address and port, and flags; JNA converts the native strings to Java
 * Strings.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Callback;

public interface LwipContextTCPOpenCallback
extends Callback {
    public void invoke(int contextId, int connectionId, int generation, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort, int flags);
}
