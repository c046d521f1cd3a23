/*
 * Widens an int to a long without sign extension.
 */
package com.CalreZa.KLNEKit.Utils;

public final class KLLwIPNativeKt {
    static final long toUnsignedLong(int value) {
        // Masking keeps only the low 32 bits: -1 becomes 4294967295 and Integer.MIN_VALUE becomes
        // 2147483648, while non-negative values stay the same.
        long widened = value;
        return widened & 0xffffffffL;
    }
}
