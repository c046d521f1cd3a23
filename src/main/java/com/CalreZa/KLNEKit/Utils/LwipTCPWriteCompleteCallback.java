/*
 * Global-stack write-complete callback, without a context id.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Callback;

public interface LwipTCPWriteCompleteCallback
extends Callback {
    public void invoke(int connectionId, int generation, int length);
}
