package com.CalreZa.KLNEKit.RawSocket.SSH

/**
 * The SSH policy options a session is connected with. idleTimeout is in seconds; keepalive is the
 * keep-alive interval in seconds (0: none) and keepaliveCount the unanswered keep-alives after
 * which the session is dropped (0: the library's default). Empty algorithm lists keep the
 * library's defaults.
 */
data class KLSSHSessionOptions(
    val serverFingerprintConfigured: Boolean = false,
    val idleTimeout: Int = 180,
    val keepalive: Int = 0,
    val keepaliveCount: Int = 0,
    val ciphers: List<String> = emptyList(),
    val macs: List<String> = emptyList(),
    val kexAlgorithms: List<String> = emptyList(),
    val compression: Boolean = false,
    val keyboardInteractive: Boolean = false,
    val blocking: Boolean = false,
)
