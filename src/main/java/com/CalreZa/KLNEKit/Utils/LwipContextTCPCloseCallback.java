/*
 * JNA callback reporting a TCP close, with the context, connection id, generation and an int
 * reason.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Callback;

public interface LwipContextTCPCloseCallback
extends Callback {
    public void invoke(int contextId, int connectionId, int generation, int reason);
}
