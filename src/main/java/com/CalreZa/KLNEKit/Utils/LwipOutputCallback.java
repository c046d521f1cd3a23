/*
 * JNA callback for a packet output by the global stack, given as a Pointer, a length and flags,
 * with no return value.
 */
package com.CalreZa.KLNEKit.Utils;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

public interface LwipOutputCallback
extends Callback {
    public void invoke(Pointer packet, int length, int flags);
}
