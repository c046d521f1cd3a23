/*
 * Names the unsupported scheme but puts a fixed placeholder where its raw configuration would go.
 */
package com.CalreZa.KLNEKit.Configurations

class SpecialSchemeWarning(private val scheme: String) : () -> String {
    override fun invoke(): String =
        "Unsupported SCHEME type: '$scheme'. Raw: <redacted scheme configuration>"
}
