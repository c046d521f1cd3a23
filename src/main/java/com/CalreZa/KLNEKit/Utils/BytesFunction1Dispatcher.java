/*
 * Captures a byte range and a target so that a single-argument function can apply them later.
 * Modes 0 and 1 hand the range to a native library passed in as the argument. Mode 2 instead calls
 * the backend's TCP read acknowledgement, taking the extra integer from the argument.
 */
package com.CalreZa.KLNEKit.Utils;

import ci.Function1;

import com.CalreZa.KLNEKit.TUN.TCP.KLLwIPTUNBackend;

// Forwards invoke to the call selected by mode; mode 2 is used by the backend constructor.
public final class BytesFunction1Dispatcher implements Function1 {
    public final int mode;
    public final int offset;
    public final Object buffer;
    public final int length;

    /**
     * With this constructor, any mode other than 0 or 1 sends invoke to the default branch. That
     * branch casts buffer to KLLwIPTUNBackend and throws ClassCastException on a byte array.
     */
    public BytesFunction1Dispatcher(int offset, byte[] buffer, int length, int mode) {
        this.mode = mode;
        this.offset = offset;
        this.buffer = buffer;
        this.length = length;
    }

    /**
     * Mode is fixed at 2 and the backend is stored in the buffer field, so invoke takes the
     * default branch and expects an Integer argument.
     */
    public BytesFunction1Dispatcher(KLLwIPTUNBackend backend, int offset, int length) {
        this.mode = 2;
        this.buffer = backend;
        this.offset = offset;
        this.length = length;
    }

    @Override // ci.Function1
    public final Object invoke(Object argument) {
        switch (this.mode) {
            case 0:
                return KLLwIPNative.invokeTcpWrite(this.offset, (byte[]) this.buffer, this.length, (KLLwIPLibrary) argument);
            case 1:
                return KLLwIPNative.invokeContextInputPacket(this.offset, (byte[]) this.buffer, this.length, (KLLwIPLibrary) argument);
            default:
                // Unboxing the argument throws NullPointerException if it is null.
                return KLLwIPTUNBackend.acknowledgeTcpRead((KLLwIPTUNBackend) this.buffer, this.offset, this.length, ((Integer) argument).intValue());
        }
    }
}
