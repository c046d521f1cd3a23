/*
 * Pairs a CA pin mode with its list of X509 certificates.
 */
package com.CalreZa.KLNEKit.Network

import java.security.cert.X509Certificate

internal data class PreparedCAPin(
    val mode: KLURLSessionCAPinMode,
    val certificates: List<X509Certificate>
)
