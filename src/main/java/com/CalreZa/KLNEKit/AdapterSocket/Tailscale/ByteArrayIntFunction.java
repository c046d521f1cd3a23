/*
 * Captures a byte array and an int, then on invoke combines them with its single argument and
 * passes all three to a handler chosen by kind. Kinds 0 to 2 treat the argument as an Integer that
 * goes alongside the stored number and bytes. Every other kind treats the argument as a
 * KLLwIPLibrary and writes the bytes through it.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLWireGuardTCPSocket;
import com.CalreZa.KLNEKit.Network.KLMonoMangoWire;
import com.CalreZa.KLNEKit.Utils.KLLwIPLibrary;
import com.CalreZa.KLNEKit.Utils.KLLwIPNative;

import di.c_2;

/* Function over a byte array and a fixed number; kind selects the handler. */
public final class ByteArrayIntFunction implements c_2 {
    public final byte[] bytes;
    public final int number;
    public final int kind;

    public ByteArrayIntFunction(byte[] bytes, int number, int kind) {
        this.kind = kind;
        this.bytes = bytes;
        this.number = number;
    }

    @Override // di.c_2
    public final Object invoke(Object object) {
        // For kinds 0, 1 and 2, a null or non-Integer argument throws before the handler runs,
        // because it is cast and unboxed first.
        switch (this.kind) {
            case 0: {
                int i = ((Integer)object).intValue();
                return KLTailscaleLwIPRuntime.formatPayloadByte(this.number, i, this.bytes);
            }
            case 1: {
                int i = ((Integer)object).intValue();
                return KLWireGuardTCPSocket.formatPayloadByte(this.number, i, this.bytes);
            }
            case 2: {
                int i = ((Integer)object).intValue();
                return KLMonoMangoWire.octetDecimal(this.number, i, this.bytes);
            }
            // Here the stored number is the second argument and the invoke argument is the
            // library. For example, kind 3 with number 5 calls writeWithLibrary(bytes, 5,
            // library).
            default: {
                int i = this.number;
                return KLLwIPNative.writeWithLibrary(this.bytes, i, (KLLwIPLibrary)object);
            }
        }
    }
}
