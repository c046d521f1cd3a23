/*
 * Holds the arguments of one pending call and, when invoke runs, casts them to the types its kind
 * expects and forwards them to a static handler on KLTailscaleLwIPRuntime, KLTUICUDPAdapter or
 * KLLwIPContextRuntime, returning that handler's result. Kind is fixed at construction. The casts
 * are unchecked, so a kind paired with fields of other types throws ClassCastException only when
 * invoke is called.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale;

import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLTUICUDPAdapter;
import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime;
import com.CalreZa.KLNEKit.Utils.KLLwIPContextRuntime$dataCallback$1;

/* Deferred call with an owner, a data object and three ints; kind selects the handler. */
public final class BufferSupplier implements di.a_2 {
    public final Object owner;
    public final int port;
    public final int flags;
    public final int length;
    public final Object data;
    public final int kind;

    /**
     * General form, where owner and data are stored as given. Kinds 1 and 3 need this form, since
     * they read data as a connection or a lease rather than a byte array.
     */
    public BufferSupplier(Object owner, Object data, int port, int flags, int length, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
        this.port = port;
        this.flags = flags;
        this.length = length;
    }

    /**
     * Byte-array form. Kind 0, kind 2 and the default branch all cast data to byte[].
     */
    public BufferSupplier(Object owner, int port, int flags, int length, byte[] data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.port = port;
        this.flags = flags;
        this.length = length;
        this.data = data;
    }

    /**
     * Fixes kind to 2, so invoke reads owner as a String and passes port, flags, owner, length and
     * data to buildPacketCommand in that order.
     */
    public BufferSupplier(int port, int flags, String owner, int length, byte[] data) {
        this.kind = 2;
        this.port = port;
        this.flags = flags;
        this.owner = owner;
        this.length = length;
        this.data = data;
    }

    @Override
    public final Object invoke() {
        // Kinds 1 and 3 pass the two objects first and then port, flags and length. The byte-array
        // kinds interleave the ints before the data.
        switch (this.kind) {
            case 0:
                KLTailscaleLwIPRuntime owner = (KLTailscaleLwIPRuntime)this.owner;
                byte[] data = (byte[])this.data;
                return KLTailscaleLwIPRuntime.handleIncomingDatagram(owner, this.port, this.flags, this.length, data);
            case 1:
                KLTailscaleLwIPRuntime owner1 = (KLTailscaleLwIPRuntime)this.owner;
                KLTailscaleLwIPConnection data1 = (KLTailscaleLwIPConnection)this.data;
                return KLTailscaleLwIPRuntime.handleConnectionStatus(owner1, data1, this.port, this.flags, this.length);
            case 2:
                String owner2 = (String)this.owner;
                byte[] data2 = (byte[])this.data;
                return KLTUICUDPAdapter.buildPacketCommand(this.port, this.flags, owner2, this.length, data2);
            case 3:
                KLLwIPContextRuntime owner3 = (KLLwIPContextRuntime)this.owner;
                KLLwIPContextRuntime.Lease data3 = (KLLwIPContextRuntime.Lease)this.data;
                return KLLwIPContextRuntime.handleLeaseStatus(owner3, data3, this.port, this.flags, this.length);
            // Any kind outside 0 to 3, for example 4, lands here and hands the bytes to emitData.
            default:
                KLLwIPContextRuntime owner4 = (KLLwIPContextRuntime)this.owner;
                byte[] data4 = (byte[])this.data;
                return KLLwIPContextRuntime$dataCallback$1.emitData(owner4, this.port, this.flags, this.length, data4);
        }
    }
}
