/*
 * Creates a fresh GcmStreamCipher on each f call, with a 12-byte nonce, keyBits / 8 key bytes and
 * AES/GCM/NoPadding.
 */
package crypto.cipher;

import ij.l_2;

public final class GcmCipherFactory implements l_2 {

    public final String name;
    public final int keyBits;

    public GcmCipherFactory(int keyBits, String name) {
        this.name = name;
        this.keyBits = keyBits;
    }

    @Override
    public final Object f() {
        GcmStreamCipher cipher = new GcmStreamCipher(12, keyBits / 8, "AES", "AES/GCM/NoPadding");
        // The tag length is in bytes; GcmStreamCipher turns 16 into the 128-bit tag its spec
        // needs.
        cipher.tLen = 16;
        return cipher;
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
