/*
 * Fixed log line: a reload was asked but no MANAGED-CONFIG source exists.
 */
package com.CalreZa.KLNEKit.Manager

internal class ReloadRequestedWithoutSourceMessage : () -> String {
    override fun invoke(): String =
        "Configuration reload requested, but this profile has no #!MANAGED-CONFIG source to re-read"
}
