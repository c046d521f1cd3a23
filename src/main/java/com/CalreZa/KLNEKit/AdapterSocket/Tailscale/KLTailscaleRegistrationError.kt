/*
 * Unchecked exception carrying a control code and whether the registration failure is recoverable.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

class KLTailscaleRegistrationError(
    val controlCode: Int,
    val recoverable: Boolean,
    message: String
) : RuntimeException(message)
