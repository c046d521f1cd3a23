/*
 * Lazily reports a failed configuration read; if the exception has no message, null is printed.
 */
package com.CalreZa.KLNEKit.DNS

private class ImportHostFileReadFailLog(private val e: Exception) : () -> String {
    override fun invoke() = "Read configuration file fail error: ${e.message}"
}
