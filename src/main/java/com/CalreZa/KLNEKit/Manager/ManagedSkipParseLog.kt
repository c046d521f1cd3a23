/*
 * Builds the parse-failure skip message from the raw exception message, which prints "null" when
 * absent.
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ManagedSkipParseLog(private val e: Exception) : Thunk<String> {
    override fun invoke(): String = "Managed config update skipped: parse failed: ${e.message}"
}
