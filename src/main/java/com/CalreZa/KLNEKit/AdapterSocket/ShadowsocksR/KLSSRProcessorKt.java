/*
 * Fills length bytes of target starting at offset from a SecureRandom by way of a scratch array,
 * leaving other bytes untouched.
 */
package com.CalreZa.KLNEKit.AdapterSocket.ShadowsocksR;

import java.security.SecureRandom;

public final class KLSSRProcessorKt {
    private static final void nextBytes(SecureRandom secureRandom, byte[] target, int offset, int length) {
        byte[] randomBytes = new byte[length];
        secureRandom.nextBytes(randomBytes);
        System.arraycopy(randomBytes, 0, target, offset, length);
    }
}
