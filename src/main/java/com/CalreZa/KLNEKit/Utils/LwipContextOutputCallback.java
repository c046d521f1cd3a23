/*
 * JNA callback for an output packet from one lwIP context, given as a native Pointer, a byte
 * length and flags; unlike LwipOutputCallback, it returns an int.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface LwipContextOutputCallback
extends Callback {
    public int invoke(int contextId, Pointer packet, int length, int flags);
}
