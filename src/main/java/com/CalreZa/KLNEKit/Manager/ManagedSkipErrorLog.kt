/*
 * Builds the skip message from the raw exception message; a null message prints as the text
 * "null".
 */
package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ManagedSkipErrorLog(private val e: Exception) : Thunk<String> {
    override fun invoke(): String = "Managed config update skipped: ${e.message}"
}
