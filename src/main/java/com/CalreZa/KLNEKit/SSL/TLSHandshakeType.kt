/*
 * Maps each handshake message kind to its numeric type code, with one singleton object per kind.
 * The companion's from reverses that mapping, so a code read from a record becomes a typed value
 * that callers can match exhaustively.
 */
package com.CalreZa.KLNEKit.SSL

sealed class TLSHandshakeType(val value: Int) {
    
    data object HelloRequest : TLSHandshakeType(0x00)
    data object ClientHello : TLSHandshakeType(0x01)
    data object ServerHello : TLSHandshakeType(0x02)
    data object Certificate : TLSHandshakeType(0x0B)
    data object ServerKeyExchange : TLSHandshakeType(0x0C)
    data object CertificateRequest : TLSHandshakeType(0x0D)
    data object ServerHelloDone : TLSHandshakeType(0x0E)
    data object CertificateVerify : TLSHandshakeType(0x0F)
    data object ClientKeyExchange : TLSHandshakeType(0x10)
    data object Finished : TLSHandshakeType(0x14)
    
    companion object {
        /**
         * Returns null for any code not listed, such as 0x03 or 0x04, so callers must handle an
         * unknown message type instead of expecting an exception.
         */
        fun from(value: Int): TLSHandshakeType? {
            return when (value) {
                0x00 -> HelloRequest
                0x01 -> ClientHello
                0x02 -> ServerHello
                0x0B -> Certificate
                0x0C -> ServerKeyExchange
                0x0D -> CertificateRequest
                0x0E -> ServerHelloDone
                0x0F -> CertificateVerify
                0x10 -> ClientKeyExchange
                0x14 -> Finished
                else -> null
            }
        }
    }
}
