/*
 * Global-stack TCP data callback; the bytes arrive as a Pointer plus a length, not as a Java
 * array.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface LwipTCPDataCallback
extends Callback {
    public void invoke(int connectionId, int generation, Pointer data, int length);
}
