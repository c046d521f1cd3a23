/*
 * Global-stack form of the TCP close callback, without a context id.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Callback;

public interface LwipTCPCloseCallback
extends Callback {
    public void invoke(int connectionId, int generation, int reason);
}
