package com.CalreZa.KLNEKit.RawSocket.SSH

/** An SSH failure reported to session and channel delegates, with its [code]. */
class KLSSHError(
    val code: KLSSHErrorCode,
    message: String?,
    cause: Throwable? = null,
) : Exception(message, cause)
