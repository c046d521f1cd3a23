package com.CalreZa.KLNEKit.Network

import java.io.IOException

/**
 * An HTTP/2 CONNECT tunnel failure.
 */
class KLH2ConnectException(
    val code: Code,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause) {

    /**
     * Every exception carries exactly one of these codes; the constructor has no default for it.
     */
    enum class Code {
        /** transport or TLS did not come up */
        ConnectFailed,

        /** tunnel died */
        ConnectionLost,

        Refused,

        PingTimeout,

        /** the peer does not speak h2 */
        NoHTTP2,

        Closed,
    }
}
