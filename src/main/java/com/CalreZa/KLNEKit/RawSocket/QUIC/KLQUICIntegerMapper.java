/*
 * Function that turns an Integer id into a new stream entry through the QUIC socket's static
 * factory method.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC;

import java.util.function.Function;

public final class KLQUICIntegerMapper implements Function<Integer, Object> {
    public KLQUICIntegerMapper() {
    }

    @Override
    public final Object apply(Integer id) {
        return KLKwikQUICSocket.newStreamEntry(id);
    }
}
