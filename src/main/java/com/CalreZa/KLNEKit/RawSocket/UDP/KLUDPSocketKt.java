/*
 * Hands an exception's simple class name, ": " and its message, empty when null, to
 * KLConfigUtils.concatThree and returns the result.
 */
package com.CalreZa.KLNEKit.RawSocket.UDP;

import com.CalreZa.KLNEKit.Configurations.KLConfigUtils;

public final class KLUDPSocketKt {
    static final String describe(Exception bridge) {
        String namespace = bridge.getClass().getSimpleName();
        String description = bridge.getMessage();
        return KLConfigUtils.concatThree(namespace, ": ", description == null ? "" : description);
    }
}
