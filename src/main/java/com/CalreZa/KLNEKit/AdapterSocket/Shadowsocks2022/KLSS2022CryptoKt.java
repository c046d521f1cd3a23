/*
 * Holds fixed byte sizes and default context strings for the 2022 cipher code, plus a helper that
 * keeps a caller's context unless it is null or has no characters.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022;

public final class KLSS2022CryptoKt {
    public static final String SS2022_DEFAULT_IDENTITY_SUBKEY_CONTEXT = "shadowsocks 2022 identity subkey";
    public static final String SS2022_DEFAULT_SESSION_SUBKEY_CONTEXT = "shadowsocks 2022 session subkey";
    private static final int SS2022_NONCE_LENGTH = 12;
    public static final int SS2022_SEPARATE_HEADER_LENGTH = 16;
    private static final int SS2022_TAG_LENGTH = 16;
    private static final int SS2022_XCHACHA_NONCE_LENGTH = 24;

    /**
     * Only a null or zero-length context is replaced by fallback; whitespace-only text is returned
     * as given.
     */
    static final String contextOrDefault(String context, String fallback) {
        if (context != null && context.length() != 0) {
            return context;
        }
        return fallback;
    }
}
