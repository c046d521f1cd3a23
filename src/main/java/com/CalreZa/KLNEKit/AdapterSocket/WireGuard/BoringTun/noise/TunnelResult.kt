package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

/**
 * Result type for tunnel operations.
 */
sealed class TunnelResult {
    /** Operation completed. */
    object Done : TunnelResult()

    /** Data to write to the WireGuard network (send via UDP). */
    data class WriteToNetwork(val data: ByteArray) : TunnelResult()

    /** Decrypted IPv4 data to write to the TUN interface. */
    data class WriteToTunnelV4(val data: ByteArray) : TunnelResult()

    /** Decrypted IPv6 data to write to the TUN interface. */
    data class WriteToTunnelV6(val data: ByteArray) : TunnelResult()

    /** An error occurred. */
    data class Err(val code: Int, val message: String = "") : TunnelResult() {
        /**
         * Uses the error's numeric code and its readable name as the message, so callers can match
         * on the code alone.
         */
        constructor(error: WireGuardError) : this(error.code, error.name)
    }
}
