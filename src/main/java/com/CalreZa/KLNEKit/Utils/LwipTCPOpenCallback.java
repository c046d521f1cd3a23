/*
 * Global-stack TCP open callback, matching LwipContextTCPOpenCallback without the context id.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Callback;

public interface LwipTCPOpenCallback
extends Callback {
    public void invoke(int connectionId, int generation, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort, int flags);
}
