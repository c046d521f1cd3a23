/*
 * Returns a fixed notice that a session token was generated because no secret was configured.
 */
package com.CalreZa.KLNEKit.Controller

class SecretGeneratedNotice : () -> String {
    override fun invoke(): String = "HTTP control API had no external-http-secret; generated a session token — read it from the app, or set external-http-secret = none to serve without authentication"
}
