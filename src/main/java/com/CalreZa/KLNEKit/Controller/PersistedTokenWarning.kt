/*
 * Returns a fixed warning that the token cannot be saved without a share folder.
 */
package com.CalreZa.KLNEKit.Controller

class PersistedTokenWarning : () -> String {
    override fun invoke(): String = "HTTP control API could not persist its session token: no share folder configured; the app will not be able to display it"
}
