/*
 * Returns the stored content unchanged, so the message is exactly the text the caller passed in.
 */
package com.CalreZa.KLNEKit.DNS

private class ImportHostFileContentLog(private val content: String) : () -> String {
    override fun invoke() = content
}
