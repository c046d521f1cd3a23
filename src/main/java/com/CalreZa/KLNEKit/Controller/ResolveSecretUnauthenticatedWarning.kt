/*
 * Lazily builds the warning logged when external-http-secret is none and the control API runs
 * without authentication.
 */
package com.CalreZa.KLNEKit.Controller

class ResolveSecretUnauthenticatedWarning : () -> String {
    override fun invoke(): String =
        "HTTP control API is serving without authentication (external-http-secret = none); any process that can reach the listener can read connection records and download files"
}
