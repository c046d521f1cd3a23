/*
 * Returns the given listing line prefixed with "[L] " when invoked.
 */
package com.CalreZa.KLNEKit.Configurations

/** Developer-facing listing line. */
internal class PrintListDeveloperLine(val line: String) : () -> String {
    override fun invoke(): String = "[L] $line"
}
