/*
 * Lazily builds the warning logged when the control token file cannot be written, passing 160 to
 * KLLogManager.errorSummary.
 */
package com.CalreZa.KLNEKit.Controller

import com.CalreZa.KLNEKit.Manager.KLLogManager

class PersistTokenFailureWarning(
    private val throwable: Throwable,
) : () -> String {
    override fun invoke(): String =
        "HTTP control API could not persist its session token: ${KLLogManager.errorSummary(throwable, 160)}"
}
