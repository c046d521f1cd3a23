/*
 * Unpacks BIT STRING content bytes into one boolean per bit, most significant bit first, leaving
 * out the trailing unused bits.
 */
package asn1.types;

import java.util.Arrays;

import asn1.UniversalTag;

public final class BitString extends Asn1Primitive {

    public final boolean[] bits;
    public final int unusedBits;

    public BitString(UniversalTag self, byte[] source, int unusedBits) {
        super(self, source);
        this.unusedBits = unusedBits;
        // For example, source {0xA0} with unusedBits 5 gives 3 bits: true, false, true.
        boolean[] bits = new boolean[source.length * 8 - unusedBits];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (source[i / 8] & (1 << (7 - i % 8))) != 0;
        }
        this.bits = bits;
    }

    @Override
    public final Object value() {
        boolean[] bits = this.bits;
        // A copy is returned so callers cannot change the bits array.
        return Arrays.copyOf(bits, bits.length);
    }

    @Override
    public final String text() {
        return Arrays.toString(bits);
    }
}
