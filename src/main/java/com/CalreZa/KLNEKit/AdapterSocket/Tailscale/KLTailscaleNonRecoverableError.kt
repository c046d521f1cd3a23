package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/** Non-recoverable Tailscale error. */
class KLTailscaleNonRecoverableError(message: String) : RuntimeException(message)
