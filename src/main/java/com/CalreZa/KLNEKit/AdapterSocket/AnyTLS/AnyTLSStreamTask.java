/*
 * Binds a KLAnyTLSStream to a kind code; invoke() forwards the stream to one of five static
 * KLAnyTLSStream entry points and hands back its result.
 */
package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS;

import ci.a_2;

// 内部小类：按 kind 调用 KLAnyTLSStream 对应入口的函数适配器。
public final class AnyTLSStreamTask implements a_2 {
    public final int kind;
    public final KLAnyTLSStream stream;

    public AnyTLSStreamTask(KLAnyTLSStream stream, int kind) {
        this.kind = kind;
        this.stream = stream;
    }

    @Override
    public Object invoke() {
        // Kinds 0 to 3 are matched exactly; any other value, for example 4 or 9, ends at
        // exactReadReservationOf.
        switch (kind) {
            case 0:
                return KLAnyTLSStream.bufferedBytesOf(stream);
            case 1:
                return KLAnyTLSStream.exactBufferedBytesOf(stream);
            case 2:
                return KLAnyTLSStream.runDidWrite(stream);
            case 3:
                return KLAnyTLSStream.runConnected(stream);
            default:
                return KLAnyTLSStream.exactReadReservationOf(stream);
        }
    }
}
