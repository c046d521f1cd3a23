package com.CalreZa.KLNEKit.RawSocket.TCP

/**
 * Failure to arm TCP Fast Open on a client socket before its first dial.
 * KLTCPFastOpen.enable turns it into a "Fast Open not applied" log line and the dial proceeds normally.
 * permanent -> the platform enabler is not tried again for the rest of the process.
 */
class KLTCPFastOpenUnavailableException internal constructor(
    message: String,
    val permanent: Boolean,
    cause: Throwable? = null
) : Exception(message, cause)
