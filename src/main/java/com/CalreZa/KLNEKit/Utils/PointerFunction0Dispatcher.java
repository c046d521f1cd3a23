/*
 * Defers a QuickJS handler call on a captured native pointer. Mode 0 calls the interrupt-request
 * handler; any other mode calls the destroy handler with the same pointer.
 */
package com.CalreZa.KLNEKit.Utils;

// Forwards invoke to the QuickJS handler selected by mode.
public final class PointerFunction0Dispatcher implements ci.Function0 {
    public final int mode;
    public final com.sun.jna.Pointer pointer;

    public PointerFunction0Dispatcher(com.sun.jna.Pointer pointer, int mode) {
        this.mode = mode;
        this.pointer = pointer;
    }

    @Override // ci.Function0
    public final Object invoke() {
        int mode = this.mode;
        com.sun.jna.Pointer pointer = this.pointer;
        switch (mode) {
            case 0:
                // The pointer is passed on exactly as stored; this class does not check it for
                // null.
                return KLQuickJSNative.requestInterruptHandler(pointer);
            default:
                return KLQuickJSNative.destroyRuntimeHandler(pointer);
        }
    }
}
