package com.CalreZa.KLNEKit.TUN

/**
 * KLClientHelloALPN.kt
 *
 * Result of reading the ALPN protocol list out of a TLS ClientHello.
 */

sealed class KLClientHelloALPN {
    /**
     * Holds the ALPN protocol names read from the hello.
     */
    data class Offered(val protocols: List<String>) : KLClientHelloALPN()

    /** More bytes are needed before the hello can be read. */
    object Incomplete : KLClientHelloALPN()

    /** Not a ClientHello, or no ALPN protocols could be read from it. */
    object NotAHello : KLClientHelloALPN()
}
