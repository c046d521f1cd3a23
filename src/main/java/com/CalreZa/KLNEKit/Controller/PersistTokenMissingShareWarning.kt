/*
 * Lazily builds the warning logged when no global path exists to store a generated token.
 */
package com.CalreZa.KLNEKit.Controller

class PersistTokenMissingShareWarning : () -> String {
    override fun invoke(): String =
        "HTTP control API could not persist its session token: no share folder configured; the app will not be able to display it"
}
