/*
 * GCM parameters limited to 12-byte nonces, kept in a public copy that GcmStreamCipher advances in
 * place.
 */
package crypto.cipher;

import javax.crypto.spec.GCMParameterSpec;

public final class GcmNonceSpec extends GCMParameterSpec {
    public final byte[] nonce;

    public GcmNonceSpec(int tLen, byte[] iv) {
        super(tLen, iv);
        int ivLen = iv.length;
        if (ivLen != 12) {
            throw new IllegalArgumentException("GCM nonce must be 12 bytes, but given len=" + ivLen);
        }
        this.nonce = iv.clone();
    }

    /**
     * Returns a copy of the current nonce field, so in-place counter changes show up here.
     */
    @Override
    public final byte[] getIV() {
        return nonce.clone();
    }
}
