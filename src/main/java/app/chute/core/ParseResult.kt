/*
 * Pairs a parsed configuration, if any, with an error message.
 */
package app.chute.core

import com.CalreZa.KLNEKit.Configurations.KLConfiguration

data class ParseResult(
    val configuration: KLConfiguration?,
    val error: String?,
)
