/*
 * JNA callback that takes a request String and an output buffer given as a Pointer and a capacity,
 * and returns an int; JNA does not bound writes through that Pointer.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface QuickJSJSONBridgeCallback
extends Callback {
    public int invoke(String request, Pointer output, int outputCapacity, Pointer userData);
}
