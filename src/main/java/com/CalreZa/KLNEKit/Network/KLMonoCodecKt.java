/*
 * Constants for the Mono codec: token and maximum result lengths, the labels of its two dialects,
 * and the sizes of an end record.
 */
package com.CalreZa.KLNEKit.Network;

public final class KLMonoCodecKt {
    public static final int KL_MONO_MAXIMUM_RESULT_LENGTH = 22;
    public static final int KL_MONO_TOKEN_LENGTH = 16;
    public static final String KL_MONO_PROTOCOL_LABEL = "papaya-ht1";
    public static final String KL_MONO_MANGO_PROTOCOL_LABEL = "mango-ht1";
    private static final int MONO_END_PLAIN_LENGTH = 32;
    private static final int MONO_END_TAG_LENGTH = 16;
    private static final int MONO_END_NONCE_LENGTH = 12;
    /**
     * 60 equals a 12-byte nonce plus a 32-byte plaintext plus a 16-byte tag.
     */
    private static final int MONO_END_SEALED_LENGTH = 60;
    private static final long MONO_MANGO_MAXIMUM_FINAL_OFFSET = 4611686018427387904L;
}
