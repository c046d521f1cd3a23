/*
 * JNA callback that receives a String payload and a userData Pointer and returns nothing.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface QuickJSBridgeCallback
extends Callback {
    public void invoke(String payload, Pointer userData);
}
