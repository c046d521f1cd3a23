/*
 * Runs GCM over buffers in place, with one doFinal per buffer and a nonce whose last 8 bytes form
 * a big-endian counter. h records the mode, key and spec, then initialises the given cipher. Each
 * update processes one buffer, advances the counter and clears inited. The next getCipher call
 * then re-initialises the inherited cipher e with the new nonce.
 */
package crypto.cipher;

import ij.i0_2;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import oj.a_2;

public final class GcmStreamCipher extends a_2 {

    public SecretKeySpec key;
    public GcmNonceSpec spec;
    public int mode;
    public boolean inited;
    /**
     * Tag length in bytes. It must be set before h, because h builds the spec from tLen * 8 bits.
     */
    public int tLen;

    public GcmStreamCipher(int nonceLen, int keyLen, String keyAlgo, String transformation) {
        super(nonceLen, keyLen, keyAlgo, transformation);
    }

    @Override
    public final void h(Cipher c, int mode, byte[] key, byte[] nonce) throws InvalidAlgorithmParameterException, InvalidKeyException {
        this.mode = mode;
        this.key = g(key);
        this.spec = new GcmNonceSpec(tLen * 8, nonce);
        // Mode 1 selects Cipher.ENCRYPT_MODE, and any other mode selects DECRYPT_MODE.
        c.init(mode == 1 ? 1 : 2, this.key, this.spec);
        inited = true;
    }

    public final Cipher getCipher() throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (!inited) {
            e.init(mode == 1 ? 1 : 2, key, spec);
            inited = true;
        }
        return this.e;
    }

    @Override
    public final int c() {
        return tLen;
    }

    /**
     * Adds four bytes starting at position as associated data. GCM needs this before the buffer's
     * update, and any pending re-init runs first.
     */
    @Override
    public final void a(int position, byte[] data) {
        try {
            this.getCipher().updateAAD(data, position, 4);
        } catch (GeneralSecurityException e) {
            throw new i0_2("Error updating data through cipher", e);
        }
    }

    @Override
    public final void update(byte[] data, int offset, int len) {
        // In decrypt mode the trailing tag is part of the input; for example, len 100 with tLen 16
        // processes 116 bytes. In encrypt mode the output grows by tLen, so data needs that much
        // room after the payload.
        if (this.mode == 2) {
            len += this.tLen;
        }
        try {
            Cipher cipher = this.getCipher();
            cipher.doFinal(data, offset, len, data, offset);
        } catch (GeneralSecurityException e) {
            throw new i0_2("Error updating data through cipher", e);
        }
        // Advance the 64-bit big-endian counter held in the last 8 nonce bytes
        byte[] iv = spec.nonce;
        int iv_len = iv.length;
        int end_idx = iv_len - 1;
        int start_idx = iv_len - 8;
        long val_high = ((long) (iv[start_idx] & 255)) << 56;
        val_high |= ((long) (iv[start_idx + 1] & 255)) << 48;
        val_high = val_high | ((long) (iv[start_idx + 2] & 255)) << 40;
        val_high = val_high | ((long) (iv[start_idx + 3] & 255)) << 32;
        val_high |= ((long) (iv[end_idx - 3] & 255)) << 24;
        val_high |= ((long) (iv[end_idx - 2] & 255)) << 16;
        val_high |= ((long) (iv[end_idx - 1] & 255)) << 8;
        val_high |= (long) (iv[end_idx] & 255);
        // addExact throws ArithmeticException only at Long.MAX_VALUE; an all-ones counter reads as
        // -1 and rolls over to 0.
        val_high = Math.addExact(val_high, 1L);
        iv[start_idx] = (byte) ((int) (val_high >> 56));
        iv[start_idx + 1] = (byte) ((int) (val_high >> 48));
        iv[start_idx + 2] = (byte) ((int) (val_high >> 40));
        iv[start_idx + 3] = (byte) ((int) (val_high >> 32));
        iv[end_idx - 3] = (byte) ((int) (val_high >> 24));
        iv[end_idx - 2] = (byte) ((int) (val_high >> 16));
        iv[end_idx - 1] = (byte) ((int) (val_high >> 8));
        iv[end_idx] = (byte) ((int) val_high);
        // Java's GCM refuses to encrypt twice with the same key and nonce, so the cipher is
        // re-initialised lazily with the advanced nonce.
        this.inited = false;
    }
}
