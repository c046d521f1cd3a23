/*
 * Returns the same constant message on each invoke about http-api-tls.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk

class HttpApiTlsLog : Thunk {
    override fun invoke(): String {
        return "http-api-tls is not supported; the HTTP controller listens in plain HTTP"
    }
}
