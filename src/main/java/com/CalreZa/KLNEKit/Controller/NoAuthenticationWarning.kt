/*
 * Returns a fixed warning that the control API serves without authentication.
 */
package com.CalreZa.KLNEKit.Controller

class NoAuthenticationWarning : () -> String {
    override fun invoke(): String = "HTTP control API is serving without authentication (external-http-secret = none); any process that can reach the listener can read connection records and download files"
}
