/*
 * Byte-level helpers: one copies a float's raw bits into both halves of a long, and one XORs two
 * buffers into a third.
 */
package app.ui3;

import java.nio.ByteBuffer;

public abstract class ByteBuffers {

    public static long packFloatPair(float value) {
        long lowMask = 0xffffffffL; // keeps the sign extension of the low half out of the high half
        // For 1.0f, the raw bits 0x3F800000 give 0x3F8000003F800000.
        return (Float.floatToRawIntBits(value) & lowMask) | ((long) Float.floatToRawIntBits(value) << 32);
    }

    public static final void xorBuffers(ByteBuffer result, ByteBuffer buf1, ByteBuffer buf2, int length) {
        // All bounds are checked before any write, so a failure leaves every position unchanged;
        // on success all three buffers advance by length.
        if (length < 0 || (buf1.remaining() < length || buf2.remaining() < length || result.remaining() < length))
            throw new IllegalArgumentException("That combination of" + " buffers, offsets and length to xor " + "result in out-of-bond accesses.");

        for (int i = 0; i < length; i++) {
            result.put((byte) (buf1.get() ^ buf2.get()));
        }
    }
}
