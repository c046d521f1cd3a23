/*
 * Produces a new b_2 object on each f call for the algorithm in ECB mode, with the type fixed at
 * 0; name doubles as the display text.
 */
package crypto.cipher;

import ij.l_2;

import oj.b_2;

public final class EcbCipherFactory implements l_2 {

    public final String algorithm;
    public final String name;
    public final int keyBits;

    public EcbCipherFactory(int keyBits, String name, String algorithm) {
        this.name = name;
        this.keyBits = keyBits;
        this.algorithm = algorithm;
    }

    @Override
    public final Object f() {
        // For example, keyBits 128 with AES gives 16 key bytes and the transformation
        // AES/ECB/NoPadding.
        int key_bytes = keyBits / 8;
        String transformation = algorithm + "/ECB/NoPadding";
        String algo = algorithm;
        return new b_2(0, algo, key_bytes, transformation, 1);
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String toString() {
        return name;
    }

}
