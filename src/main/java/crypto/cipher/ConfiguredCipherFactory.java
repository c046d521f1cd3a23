/*
 * Produces a new b_2 object on each f call from the configured algorithm, mode, key size and type;
 * name serves as both getName and toString.
 */
package crypto.cipher;

import ij.l_2;

import oj.b_2;

public final class ConfiguredCipherFactory implements l_2 {

    public final String algorithm;
    public final String mode;
    public final String name;
    public final int keyBits;
    public final int type;

    public ConfiguredCipherFactory(int type, String name, int keyBits, String algorithm, String mode) {
        this.name = name;
        this.keyBits = keyBits;
        this.algorithm = algorithm;
        this.mode = mode;
        this.type = type;
    }

    @Override
    public final Object f() {
        // Bits become bytes and the padding is fixed. For example, 256 bits with AES and CTR
        // yields 32 and AES/CTR/NoPadding; a key size that is not a multiple of 8 is truncated.
        int key_bytes = keyBits / 8;
        String transformation = algorithm + "/" + mode + "/NoPadding";
        String algo = algorithm;
        return new b_2(type, algo, key_bytes, transformation, 0);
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
