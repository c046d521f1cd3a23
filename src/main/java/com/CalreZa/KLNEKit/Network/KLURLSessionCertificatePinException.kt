package com.CalreZa.KLNEKit.Network

/**
 * 证书钉扎校验失败时抛出的异常。
 */
internal class KLURLSessionCertificatePinException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
