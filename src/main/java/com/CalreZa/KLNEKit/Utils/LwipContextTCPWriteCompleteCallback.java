/*
 * JNA callback reporting a completed TCP write of length bytes on one context connection.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Callback;

public interface LwipContextTCPWriteCompleteCallback
extends Callback {
    public void invoke(int contextId, int connectionId, int generation, int length);
}
