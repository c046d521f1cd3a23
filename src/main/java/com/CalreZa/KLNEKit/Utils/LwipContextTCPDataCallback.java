/*
 * JNA callback delivering TCP data for one context connection as a Pointer and a length; to get a
 * byte[], read it from the Pointer, for example with getByteArray(0, length).
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface LwipContextTCPDataCallback
extends Callback {
    public void invoke(int contextId, int connectionId, int generation, Pointer data, int length);
}
