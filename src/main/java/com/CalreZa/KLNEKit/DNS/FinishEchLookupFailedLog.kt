/*
 * Lazily reports a failed ECH config callback, printing the throwable's toString after canon.
 */
package com.CalreZa.KLNEKit.DNS

private class FinishEchLookupFailedLog(
    private val canon: String,
    private val throwable: Throwable,
) : () -> String {
    override fun invoke() = "ECH config callback for $canon failed: $throwable"
}
