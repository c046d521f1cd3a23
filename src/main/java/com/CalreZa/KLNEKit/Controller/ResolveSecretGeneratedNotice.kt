/*
 * Lazily builds the notice logged when resolveSecret generates a new token because no secret was
 * set.
 */
package com.CalreZa.KLNEKit.Controller

class ResolveSecretGeneratedNotice : () -> String {
    override fun invoke(): String =
        "HTTP control API had no external-http-secret; generated a session token — read it from the app, or set external-http-secret = none to serve without authentication"
}
