/*
 * Constants for the Mango wire format: the labels used to derive stream and UDP keys, field
 * lengths, size limits, and a replay window size equal to KLMonoMangoReplayWindow's 256 bits.
 * mangoStreamSubkey derives a stream subkey by passing the stream label and the key-plus-salt
 * bytes to KLMonoMangoWire's kdf.
 */
package com.CalreZa.KLNEKit.Network;

import kotlin.collections.ArraysKt;

public final class KLMonoMangoWireKt {
    public static final int KL_MONO_MANGO_UDP_PATH_LIMIT = 1472;
    public static final String KL_MONO_MANGO_STREAM_SUBKEY_LABEL = "mango v1 stream session subkey";
    private static final String MANGO_UDP_SESSION_SUBKEY_LABEL = "mango v1 udp session subkey";
    private static final String MANGO_UDP_HEADER_KEY_LABEL = "mango v1 udp header key";
    private static final String MANGO_UDP_REPLY_HEADER_KEY_LABEL = "mango v1 udp reply header key";
    private static final int MANGO_SESSION_ID_LENGTH = 8;
    private static final int MANGO_SEPARATE_HEADER_LENGTH = 16;
    private static final int MANGO_STREAM_SALT_LENGTH = 16;
    private static final int MANGO_KEY_LENGTH = 16;
    private static final int MANGO_NONCE_LENGTH = 12;
    private static final int MANGO_TAG_LENGTH = 16;
    private static final int MANGO_REPLAY_WINDOW_SIZE = 256;
    /**
     * Long.MIN_VALUE has only the top bit of a long set.
     */
    private static final long MANGO_OPENING_FLAG = Long.MIN_VALUE;
    private static final int MANGO_MAXIMUM_RECORD = 65535;

    /**
     * Key and salt are joined into a new array, key first. Swapping the order would derive a
     * different subkey.
     */
    static final byte[] mangoStreamSubkey(byte[] key, byte[] salt) {
        return KLMonoMangoWire.INSTANCE.kdf(KL_MONO_MANGO_STREAM_SUBKEY_LABEL, ArraysKt.plus(key, salt));
    }
}
