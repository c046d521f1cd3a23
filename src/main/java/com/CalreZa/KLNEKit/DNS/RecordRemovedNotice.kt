/*
 * Builds the text saying the DNS record stored under key was removed.
 */
package com.CalreZa.KLNEKit.DNS

private class RecordRemovedNotice(
    private val key: String
) : () -> String {
    override fun invoke(): String {
        return "DNS Record of $key removed"
    }
}
