/*
 * Builds the message for a labelled database path that cannot be formed without a content folder.
 */
package com.CalreZa.KLNEKit.Manager

class DatabaseUnavailableLog(private val label: String) : () -> String {
    override fun invoke() = "$label database path unavailable: the content folder is not configured"
}
